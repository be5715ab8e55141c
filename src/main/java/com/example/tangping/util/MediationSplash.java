/*
 * One shared instance builds a splash AdSlot from config and loads through the native loader of
 * TTAdManagerHolder.get(). It keeps the ad that the caller hands back with setCSJSplashAd, so that
 * destroy can later release its mediation manager.
 */
package com.example.tangping.util;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;

/**
 * Loads the splash ad of config "ad_space3" and keeps the one being shown.
 */
public class MediationSplash {
    private static final int TIMEOUT = 3500;
    private static MediationSplash instance;
    private Context context;
    private CSJSplashAd csjSplashAd;

    private MediationSplash(Context context) {
        this.context = context;
    }

    public static MediationSplash getInstance(Context context) {
        if (instance == null) {
            instance = new MediationSplash(context);
        }
        // Each call replaces the stored context, so a load uses the context of the latest
        // getInstance caller.
        instance.context = context;
        return instance;
    }

    public void loadAndShowSplashAd(TTAdNative.CSJSplashAdListener listener) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(CommonUtil.getConfig(context, "ad_space3"))
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        TTAdManagerHolder.get().createAdNative(context).loadSplashAd(adSlot, listener, TIMEOUT);
    }

    public void setCSJSplashAd(CSJSplashAd csjSplashAd) {
        this.csjSplashAd = csjSplashAd;
    }

    public void destroy() {
        // After a destroy the field is null, so a second call does nothing.
        if (csjSplashAd != null && csjSplashAd.getMediationManager() != null) {
            csjSplashAd.getMediationManager().destroy();
        }
        csjSplashAd = null;
    }
}
