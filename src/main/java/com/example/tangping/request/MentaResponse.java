/*
 * Gson fills this shape from the data object of the menta reply, matching JSON keys to the public
 * field names.
 */
package com.example.tangping.request;

public class MentaResponse {
    public int countDevice;
    public int countUser;
    public Config config;
    public static class Config {
        public String force_update_version;
        public String app_version;
        public String slide_ad_money;
    }

}
