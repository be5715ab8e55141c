/*
 * InitSdk registers this object as the listener. The SDK answers later through onSupport, which
 * passes the OAID in a one-entry map to the updater given at construction.
 */
package com.example.tangping.util;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the MSA SDK for the device ids and hands {"oaid": …} to the updater.
 */
public class DemoHelper implements IIdentifierListener {
    private static final String TAG = "DemoHelper";
    private final AppIdsUpdater appIdsUpdater;
    /**
     * Name of the SDK's native library.
     */
    private final String lib;

    public DemoHelper(AppIdsUpdater appIdsUpdater, String lib) {
        this.appIdsUpdater = appIdsUpdater;
        this.lib = lib;
    }

    public void getDeviceIds(Context context) {
        // The return code is only logged; the ids arrive through onSupport, not from this call.
        int code = MdidSdkHelper.InitSdk(context, true, this);
        Log.d(TAG, "getDeviceIds: " + lib + " InitSdk " + code);
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // A null or unsupported supplier ends here, so for that answer the updater is not called
        // at all.
        if (supplier == null || !supplier.isSupported()) {
            Log.d(TAG, "onSupport: oaid not supported");
            return;
        }
        Map<String, String> ids = new HashMap<>();
        ids.put("oaid", supplier.getOAID());
        // The updater may be null, in which case the OAID is read and dropped.
        if (appIdsUpdater != null) {
            appIdsUpdater.onIdsValid(ids);
        }
    }

    public interface AppIdsUpdater {
        void onIdsValid(Map<String, String> ids);
    }
}
