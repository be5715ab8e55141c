package com.example.tangping;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide mutable state shared by the channel handler. Every field starts again from these
 * defaults when the process restarts.
 */
public class SettingCode {
    public static String dbName = "";
    public static String jwt = "";
    public static Map<String, String> config = new HashMap<>();
    public static boolean maxSlide = false;
    public static int curLimitNum = 0;
    public static int curNextLimitTime = 0;
    public static int curLimitRewardNum = 0;
    public static int curNextLimitRewardTime = 0;
    public static Map<String, String> limitMap = new HashMap<>();
    public static Map<String, String> limitRewardMap = new HashMap<>();
    public static boolean isForceUpdate = false;
    public static boolean ab = true;
}
