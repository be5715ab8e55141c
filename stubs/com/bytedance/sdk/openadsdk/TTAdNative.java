// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
// A test may make the next load fail (failNextLoad) or the next splash fail to render
// (failNextRender). Listeners are called on the main looper, as the real SDK does.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    private static boolean failNextLoad;
    private static boolean failNextRender;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public static synchronized void failNextLoad() {
        failNextLoad = true;
    }

    public static synchronized void failNextRender() {
        failNextRender = true;
    }

    /**
     * Why the slot can't be filled, or null when it can.
     */
    private static synchronized CSJAdError loadError(AdSlot adSlot) {
        if (adSlot.getCodeId() == null || adSlot.getCodeId().isEmpty()) {
            return new CSJAdError(40006, "code id is empty");
        }
        if (failNextLoad) {
            failNextLoad = false;
            return new CSJAdError(20001, "no ad fill");
        }
        return null;
    }

    private static synchronized boolean renderFails() {
        boolean fails = failNextRender;
        failNextRender = false;
        return fails;
    }

    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
        CSJAdError error = loadError(adSlot);
        handler.post(() -> {
            if (error != null) {
                listener.onSplashLoadFail(error);
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context, adSlot.getCodeId());
            listener.onSplashLoadSuccess(ad);
            if (renderFails()) {
                listener.onSplashRenderFail(ad, new CSJAdError(30001, "render fail"));
            } else {
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        CSJAdError error = loadError(adSlot);
        handler.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(adSlot.getCodeId());
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        CSJAdError error = loadError(adSlot);
        handler.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(adSlot.getCodeId());
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
