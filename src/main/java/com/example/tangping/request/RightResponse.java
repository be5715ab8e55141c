package com.example.tangping.request;

public class RightResponse {
    public Config config;
    public static class Config {
        public String force_update_version;
        public String app_version;
        public String slide_ad_money;
    }
}
