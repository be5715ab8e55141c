package com.example.tangping.util;

public class VlionSdkConfigUtil {
    /**
     * The device's OAID once DemoHelper has handed it on; null before.
     */
    public static String oaid;
}
