/*
 * Serves as the base for each endpoint class. Subclasses override getUrl, getMethod, getParams and
 * getHeader, and sendRequest turns them into an OkHttp request, sends it asynchronously and parses
 * the reply envelope. A POST body is the form-encoded string made from getParams, posted to
 * BASE_URL plus getUrl. The reply must carry errcode, errMsg and now. Its data object, if present,
 * is mapped by Gson onto the caller's response class and wrapped in an ApiResponse handed to
 * MyCallback.
 */
package com.example.tangping.request;

import android.util.Log;

import com.example.tangping.util.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkManager {
    protected final static String TAG = "NetworkManager";
    public static final MediaType FORM_URLENCODED = MediaType.get("application/x-www-form-urlencoded");
    /**
     * Read once when the class loads; setting the tangping.baseUrl system property before then
     * overrides the default.
     */
    public static final String BASE_URL = System.getProperty("tangping.baseUrl", "https://api.backend.example/api");
    /**
     * Each endpoint object creates its own client and Gson in the constructor.
     */
    private OkHttpClient client;
    private Gson gson;
    public static final String GET = "GET";
    /**
     * This field is not final, so it is not a compile-time constant; for that reason the switch
     * below labels its case with the literal "POST".
     */
    public static String POST = "POST";

    public NetworkManager() {
        client = new OkHttpClient();
        gson = new Gson();
    }

    protected String getUrl() {

        return "/";
    }

    protected String getMethod() {
        return GET;
    }

    protected Map<String, Object> getParams() {
        return null;
    }

    protected Map<String, String> getHeader() {
        return null;
    }

    /**
     * getMethod must return GET or POST. Any other value leaves requestBuilder null, so addHeader
     * or build throws.
     */
    private Request buildRequest() {
        String url;
        Request.Builder requestBuilder = null;
        switch (getMethod()) {
            case GET:
                getUrl();
                requestBuilder = new Request.Builder().url("");
                break;
            case "POST":
                Map<String, Object> params = getParams();
                String mapString = CommonUtil.mapToQueryString(params);
                Log.d(TAG, "buildRequest: " + mapString);
                RequestBody body = RequestBody.create(mapString,FORM_URLENCODED);
                // For a subclass returning /sign, the request goes to BASE_URL followed by /sign.
                // An empty getUrl posts to BASE_URL itself.
                url = BASE_URL + getUrl();
                requestBuilder = new Request.Builder()
                        .url(url)
                        .post(body);
                break;
        }
        // 添加请求头
        Map<String, String> headers = getHeader();
        // A null header map adds no headers, which is the default in this base class.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return requestBuilder.build();
    }



    /**
     * Returns at once. Later the callback gets either onSuccess with the parsed envelope or
     * onError with a message, on an OkHttp worker thread rather than the main thread.
     */
    public <T> void sendRequest(Class<T> responseType, MyCallback<ApiResponse<T>> callback) {
        Request request = buildRequest();

        // 异步发送请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 处理失败情况
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // Reading the body as a string also closes it.
                        String json = response.body().string();
                        Log.d(TAG, "onResponse: " + json);
                        ApiResponse<T> apiResponse = new ApiResponse<>();
                        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                        // If errcode, errMsg or now is missing, get returns null and this chain
                        // throws; the catch below turns that into onError.
                        apiResponse.setErrcode(jsonObject.get("errcode").getAsInt());
                        apiResponse.setErrMsg(jsonObject.get("errMsg").getAsString());
                        apiResponse.setNow(jsonObject.get("now").getAsLong());

                        if (jsonObject.has("data")) {
                            JsonElement dataElement = jsonObject.get("data");
                            // Only a JSON object is mapped. An array, a primitive or a JSON null
                            // leaves data null while still reporting success.
                            if (dataElement.isJsonObject()) {
                                T data = gson.fromJson(dataElement, responseType);
                                apiResponse.setData(data);
                            } else {
                                // Handle other cases or empty data
                                apiResponse.setData(null);
                            }
                        } else {
                            // Handle cases where 'data' is missing
                            apiResponse.setData(null);
                        }

                        // 触发回调
                        callback.onSuccess(apiResponse);
                    } catch (Exception e) {
                        // JSON解析失败
                        callback.onError(e.getMessage());
                    }
                } else {
                    // 请求失败，服务器返回错误
                    response.close();
                    // For a non-2xx status, the response is closed and the status code is not
                    // passed on.
                    callback.onError("Network request failed");
                }
            }
        });
    }


    private String buildUrl(String baseUrl) throws IllegalAccessException, UnsupportedEncodingException {
        Class<?> clazz = this.getClass();
        Field[] fields = clazz.getDeclaredFields();
        Map<String, String> params = new HashMap<>();
        for (Field field : fields) {
            field.setAccessible(true);
            String name = field.getName();
            Object value = field.get(this);
            if (value != null) {
                String encodedValue = URLEncoder.encode(value.toString(), "UTF-8");
                params.put(name, encodedValue);
            }
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (urlBuilder.length() > 0) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            urlBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return urlBuilder.toString();
    }
}
