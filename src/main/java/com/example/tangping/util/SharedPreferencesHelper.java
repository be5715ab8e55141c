/*
 * Wraps a single private preferences file named tangping. Each save writes one key through apply,
 * and each get returns the stored value or the caller's default. The keys are shared by all
 * callers, so a key written with one type has to be read with the same type; a different getter
 * throws ClassCastException.
 */
package com.example.tangping.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All of the app's stored values, in one preferences file.
 */
public class SharedPreferencesHelper {
    private static final String PREFS_NAME = "tangping";

    /**
     * Looked up on every call; the platform keeps one SharedPreferences object per file name, so
     * repeated lookups return it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        // apply writes to disk in the background, while later reads in this process see the new
        // value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
