/*
 * Endpoint whose POST body comes entirely from the params gathered by the addParams builders. It
 * posts to BASE_URL itself, because the path is empty, and sends no headers.
 */
package com.example.tangping.request;

import java.util.HashMap;
import java.util.Map;

public class RefreshApi extends NetworkManager{
    private String planId;
    private String planIds;
    private Map<String, Object> map;
    private  static final String URL = "";
    public static final String METHOD = "POST";

    public RefreshApi(String planId, String planIds) {
        this.planId = planId;
        this.planIds = planIds;
    }

    public RefreshApi addParams(String key, Object value) {
        // The map is created lazily, so getParams returns null when no params were added.
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(key,value);
        return  this;
    }

    public RefreshApi addParams(Map<String, Object> params) {
        // Replaces all earlier params with the caller's map, and later single adds go into that
        // same map.
        this.map = params;
        return this;
    }

    @Override
    protected Map<String, Object> getParams() {
        return map;
    }

    public boolean addLock() {
        return true;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }

    @Override
    public String getUrl() {
        return URL;
    }
}
