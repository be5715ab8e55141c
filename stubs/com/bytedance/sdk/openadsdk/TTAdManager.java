// Stand-in for the Pangle ad SDK (an ad service that can't be had here): plain, fills every
// load that has a code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /**
     * The real SDK may ask for the phone-state permission here; the stand-in needs none.
     */
    public void requestPermissionIfNecessary(Context context) {
    }
}
