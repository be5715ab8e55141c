/*
 * Builds the POST request for /sign. Device and model come from splitting CommonUtil.getDevice
 * once in the constructor. Each getParams call packs the current time in seconds and the oaid into
 * JSON, passes it through CommonUtil.encryption, URL-encodes the result as pass, and adds device,
 * model and price. getHeader attaches the jwt as Authorization.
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

public class SignApi extends NetworkManager{
    private String planId;
    private  String userId;
    private String device;
    private String model;
    private Map<String, String> map = new HashMap<>();
    private  String price;

    private Context context;
    private final static  String TAG = "SignApi";



    public  SignApi(String planId, String price, Context context) {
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
    protected String getUrl() {
        return "/sign";
    }

    @Override
    protected String getMethod() {
        return NetworkManager.POST;
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> data = new HashMap<>();

        long currentTimeMillis = CommonUtil.getCurrentTimeMillis() / 1000;
        // The string form makes the JSON hold "time":"12345" for 12345678 ms, whereas Right sends
        // the bare number.
        String time = String.valueOf(currentTimeMillis);

        Map<String, Object> mapTemp = new HashMap<>();
        mapTemp.put("time", time);

        String oaid = CommonUtil.getOaid(context);

        mapTemp.put("oaid", oaid);

        String json = new Gson().toJson(mapTemp);
        try {
            // If encryption or encoding fails, the catch returns null instead of a map.
            String  pass = URLEncoder.encode(CommonUtil.encryption(""+ json), "UTF-8");
            data.put("pass",pass);
            data.put("device",device);
            data.put("model",model);
            data.put("price",price);
            return data;
        } catch (Exception e) {
            Log.d(TAG, "getParams: " + e);
            return null;
        }
    }

    @Override
    protected Map<String, String> getHeader() {
        String  jwt = SettingCode.jwt;
        // The context lookup runs only when the static jwt is empty, and its result overwrites any
        // earlier Authorization entry.
        if (jwt.isEmpty()) {
            jwt = CommonUtil.getJwt(context);
        }
        // Logs only whether the token is present, never its value.
        Log.d(TAG, "getHeader: jwt " + (jwt.isEmpty() ? "empty" : "present"));
        map.put("Authorization",jwt);
        return map;
    }
}
