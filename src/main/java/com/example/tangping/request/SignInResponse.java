/*
 * Gson target for a data object made of user sign fields, an array of name/value config pairs, and
 * addMoney as text.
 */
package com.example.tangping.request;

public class SignInResponse {
    public User user;
    public Config[] config;
    public String addMoney;

    public User getUser() {
        return user;
    }

    public static class User {
        public String time_sign;
        public String size_sign;
    }
    public static  class Config {
        public String name;
        public String value;
    }
}
