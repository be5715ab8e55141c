package com.example.tangping.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.example.tangping.SettingCode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Times are whole seconds unless a name says millis.
 */
public class CommonUtil {
    /**
     * The backend decrypts "pass" with the same key.
     */
    private static final String AES_KEY = "tangping-aes-key";

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * "BRAND:MODEL".
     */
    public static String getDevice() {
        return Build.BRAND + ":" + Build.MODEL;
    }

    public static String getJwt(Context context) {
        return SharedPreferencesHelper.getString(context, "jwt", "");
    }

    public static String getDbName(Context context) {
        if (SettingCode.dbName != null && !SettingCode.dbName.isEmpty()) {
            return SettingCode.dbName;
        }
        return SharedPreferencesHelper.getString(context, "dbName", "");
    }

    public static String getOaid(Context context) {
        if (VlionSdkConfigUtil.oaid != null && !VlionSdkConfigUtil.oaid.isEmpty()) {
            return VlionSdkConfigUtil.oaid;
        }
        return SharedPreferencesHelper.getString(context, "oaid", "");
    }

    /**
     * The members of a JSON object as strings; a nested object or array stays as its JSON text.
     */
    public static Map<String, String> jsonToMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? null : value.toString());
        }
        return map;
    }

    /**
     * A value of the session's config; after a cold start it is read back from storage.
     */
    public static String getConfig(Context context, String key) {
        if (SettingCode.config.isEmpty()) {
            SettingCode.config = jsonToMap(SharedPreferencesHelper.getString(context, "config", ""));
        }
        return SettingCode.config.get(key);
    }

    public static Map<String, String> getCurLimitConfig(Context context) {
        return jsonToMap(jsonToMap(SharedPreferencesHelper.getString(context, "config", "")).get("timeout"));
    }

    public static Map<String, String> getCurLimitMediationConfig(Context context) {
        return jsonToMap(jsonToMap(SharedPreferencesHelper.getString(context, "config", "")).get("reward_ad_timeout"));
    }

    public static String mapToQueryString(Map<String, Object> params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Base64 of the text encrypted with AES (ECB, PKCS5 padding).
     */
    public static String encryption(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDeveloperModeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * The first local midnight after now.
     */
    public static long getTomorrowTime(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now * 1000);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * True while the daily maximum is reached: the flag is set and its time (the next midnight)
     * has not come. Once it has, the flag is cleared.
     */
    public static boolean maxSlide(Context context, long now) {
        if (!SettingCode.maxSlide && !SharedPreferencesHelper.getBoolean(context, "maxSlide", false)) {
            return false;
        }
        long nextSlideTime = SharedPreferencesHelper.getLong(context, getDbName(context) + ":nextSlideTime", 0);
        if (now < nextSlideTime) {
            return true;
        }
        SettingCode.maxSlide = false;
        SharedPreferencesHelper.saveBoolean(context, "maxSlide", false);
        return false;
    }

    /**
     * The daily maximum as stored, for the start of a session.
     */
    public static boolean initSlide(Context context, long now) {
        return maxSlide(context, now);
    }

    /**
     * Today's sign-ins, as MediationRewardActivity stored them, until their day ends.
     */
    public static int maxSignInCount(Context context, long now) {
        String dbName = getDbName(context);
        if (now < SharedPreferencesHelper.getLong(context, dbName + ":slide_time", 0)) {
            return SharedPreferencesHelper.getInt(context, dbName + ":slide", 0);
        }
        return 0;
    }

    /**
     * Minutes to wait at the given failure level: the map's value for the level, that of the last
     * level for a level past it, 0 when it has none.
     */
    private static int limitMinutes(Map<String, String> limits, int level) {
        int lastLevel = 0;
        for (String key : limits.keySet()) {
            lastLevel = Math.max(lastLevel, Integer.parseInt(key));
        }
        String minutes = limits.get(String.valueOf(Math.min(level, lastLevel)));
        return minutes == null ? 0 : Integer.parseInt(minutes);
    }

    /**
     * Minutes to wait after a failed splash ad; a new day starts the levels again.
     */
    public static int getCurLimitTime(Context context) {
        if (getCurrentTimeMillis() / 1000 >= SettingCode.curNextLimitTime) {
            SettingCode.curLimitNum = 0;
        }
        return limitMinutes(SettingCode.limitMap, SettingCode.curLimitNum);
    }

    /**
     * A splash ad failed: one level up until the next midnight. Returns the new level's minutes.
     */
    public static int setCurLimit(Context context) {
        getCurLimitTime(context);
        SettingCode.curLimitNum++;
        SettingCode.curNextLimitTime = (int) getTomorrowTime(getCurrentTimeMillis() / 1000);
        return limitMinutes(SettingCode.limitMap, SettingCode.curLimitNum);
    }

    /**
     * A splash ad was shown: back to no wait.
     */
    public static void setLimitInit(Context context) {
        SettingCode.curLimitNum = 0;
    }

    public static int getCurLimitRewardTime(Context context) {
        if (getCurrentTimeMillis() / 1000 >= SettingCode.curNextLimitRewardTime) {
            SettingCode.curLimitRewardNum = 0;
        }
        return limitMinutes(SettingCode.limitRewardMap, SettingCode.curLimitRewardNum);
    }

    public static int setCurLimitRewardTime(Context context) {
        getCurLimitRewardTime(context);
        SettingCode.curLimitRewardNum++;
        SettingCode.curNextLimitRewardTime = (int) getTomorrowTime(getCurrentTimeMillis() / 1000);
        return limitMinutes(SettingCode.limitRewardMap, SettingCode.curLimitRewardNum);
    }

    public static void setRewardLimitInit(Context context) {
        SettingCode.curLimitRewardNum = 0;
    }
}
