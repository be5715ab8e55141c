// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
// The splash view shows the ad once it is attached to a window; a click on it is a click on the
// ad, a click on its skip control (tagged "skip") closes it.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

public class CSJSplashAd {
    private final FrameLayout splashView;
    private final MediationSplashManager mediationManager;
    private SplashAdListener listener;

    CSJSplashAd(Context context, String codeId) {
        mediationManager = new MediationSplashManager(codeId, "splash");
        splashView = new FrameLayout(context);
        splashView.setBackgroundColor(Color.rgb(255, 193, 7));
        splashView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClick(this);
            }
        });
        TextView skip = new TextView(context);
        skip.setText("跳过");
        skip.setTag("skip");
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(Color.DKGRAY);
        skip.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClose(this, 1);
            }
        });
        splashView.addView(skip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mediationManager.shown();
                if (listener != null) {
                    listener.onSplashAdShow(CSJSplashAd.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return splashView;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationSplashManager getMediationManager() {
        return mediationManager;
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
