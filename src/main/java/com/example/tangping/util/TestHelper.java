package com.example.tangping.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a row that Flutter hands over ("addSignIn") into slide_ab_log of the current user.
 */
public class TestHelper {
    private final Context context;
    private final Map<String, String> data;

    public TestHelper(Context context, Map<String, String> data) {
        this.context = context;
        this.data = data;
    }

    public long addAd() {
        DatabaseHelper db = DatabaseHelper.getInstance(context, CommonUtil.getDbName(context), 2);
        return db.insert(new HashMap<String, Object>(data), "slide_ab_log");
    }
}
