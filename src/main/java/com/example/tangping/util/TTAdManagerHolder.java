/*
 * init configures the ad SDK with mediation on and debug following the build type. start brings
 * the SDK up asynchronously. get hands out the manager that MediationSplash loads ads from.
 */
package com.example.tangping.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.example.tangping.BuildConfig;
import com.example.tangping.R;

/**
 * Initialises and starts the ad SDK.
 */
public class TTAdManagerHolder {
    private static final String TAG = "TTAdManagerHolder";

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appName(context.getString(R.string.app_name))
                .useMediation(true)
                .debug(BuildConfig.DEBUG)
                .build());
    }

    /**
     * Starts the SDK; once it is ready, starts the intent if one is given.
     */
    public static void start(Context context, Intent intent) {
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d(TAG, "start success");
                // The intent is started only on success, and only with the context that was passed
                // to start.
                if (intent != null) {
                    context.startActivity(intent);
                }
            }

            @Override
            public void fail(int code, String msg) {
                // On failure nothing is started; the code and message only reach the log.
                Log.d(TAG, "start fail: " + code + ", " + msg);
            }
        });
    }
}
