/*
 * Builds the POST request that sends a log entry to /setLog. Unlike the endpoints that send a pass
 * field, nothing here goes through encryption. The full device string, the method name and the
 * message text become a JSON string carried in the text field, alongside type, brand, model, price
 * and sdkName, with a jwt as the Authorization header.
 */
package com.example.tangping.request;

import android.content.Context;

import com.example.tangping.SettingCode;
import com.example.tangping.util.CommonUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SetLogApi  extends NetworkManager{
    private String type;
    private String text;
    private Context context;
    private String method;
    private String device;
    private String model;
    private String price;

    private  Map<String, String> map = new HashMap<>();

    private String sdkName;


    public SetLogApi(String type, String text,String method, Context context, String price, String sdkName) {
        this.type = type;
        this.text = text;
        this.context = context;
        this.method = method;
        this.price = price;
        String deviceInfo = CommonUtil.getDevice();
        // getDevice must contain a colon so that index 1 exists.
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
        this.sdkName = sdkName;
    }

    @Override
    protected String getUrl() {
        return "/setLog";
    }

    @Override
    protected String getMethod() {
        return NetworkManager.POST;
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> dataTemp = new HashMap<>();
        dataTemp.put("type", type);

        Map<String, String> textTemp = new HashMap<>();

        // Read again here, so text carries the whole unsplit device string, while brand and model
        // hold its first two colon-separated parts.
        String deviceInfo = CommonUtil.getDevice();

        textTemp.put("device", deviceInfo);
        textTemp.put("method", method);
        textTemp.put("content", text);

        String json = new Gson().toJson(textTemp);

        // The nested JSON is sent as a single string value, with its keys in HashMap order.
        dataTemp.put("text", json);

        dataTemp.put("brand", device);

        dataTemp.put("model", model);

        dataTemp.put("price", price);

        dataTemp.put("sdkName", sdkName);

        return dataTemp;
    }

    @Override
    protected Map<String, String> getHeader() {
        String  jwt = SettingCode.jwt;
        // The context lookup runs only when the static jwt is empty.
        if (jwt.isEmpty()) {
            jwt = CommonUtil.getJwt(context);
        }
        map.put("Authorization",jwt);
        return map;
    }
}
