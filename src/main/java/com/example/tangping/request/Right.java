/*
 * Builds the POST request for /right. Device and model are split once in the constructor. The time
 * and oaid are serialized to JSON, passed through CommonUtil.encryption and URL-encoded as pass,
 * and a jwt is sent as the Authorization header.
 */
package com.example.tangping.request;

import android.content.Context;
import android.util.Log;

import com.example.tangping.SettingCode;
import com.example.tangping.util.CommonUtil;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Right extends NetworkManager{
    private String planId;
    private  String userId;
    private  Context context;
    private String device;
    private String model;
    private String price;
    private final static  String TAG="Right";
    private Map<String, String> map = new HashMap<>();


    public Right(String planId, String price, Context context) {
        this.planId = planId;

        String deviceInfo = CommonUtil.getDevice();
        // getDevice must return text containing a colon, or reading index 1 throws.
        String [] tempDevice = deviceInfo.split(":");

        String deviceTemp = tempDevice[0];
        String modelTemp = tempDevice[1];

        if (deviceTemp == null) {
            deviceTemp = "";
        }

        if (modelTemp == null) {
            modelTemp = "";
        }
        this.device = deviceTemp;
        this.model = modelTemp;
        this.context = context;
        this.price = price;
    }
    @Override
    public String getUrl() {
        return "/right";
    }

    @Override
    public String getMethod() {
        return NetworkManager.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> data = new HashMap<>();

        // Integer division drops the milliseconds, so 12345678 gives 12345. Gson writes this
        // unquoted, as in {"time":12345,...}.
        long currentTimeMillis = CommonUtil.getCurrentTimeMillis() / 1000;
        Map<String, Object> mapTemp = new HashMap<>();
        // 此接口的 time 以数值形式提交
        mapTemp.put("time", currentTimeMillis);

        String oaid = CommonUtil.getOaid(context);

        mapTemp.put("oaid", oaid);

        // HashMap iteration decides the key order in the JSON, so that order is not fixed.
        String json = new Gson().toJson(mapTemp);
        try {
            String  pass = URLEncoder.encode(CommonUtil.encryption(""+ json), "UTF-8");
            data.put("pass",pass);
            data.put("device",device);
            data.put("model",model);
            data.put("price",price);
            return data;
        } catch (Exception e) {
            Log.d(TAG, "getParams: " + e.toString());
            // NetworkManager then receives a null params map.
            return null;
        }
    }

    @Override
    public Map<String, String> getHeader() {
        String  jwt = SettingCode.jwt;
        // Falls back to the context lookup only when the static jwt is empty, and does so each
        // time headers are built.
        if (jwt.isEmpty()) {
            jwt = CommonUtil.getJwt(context);
        }
        map.put("Authorization",jwt);
        return map;
    }
}
