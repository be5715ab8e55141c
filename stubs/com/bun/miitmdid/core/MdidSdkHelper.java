// Stand-in for the MSA device-id SDK (a device service that can't be had here).
// The OAID is made once per device (a random UUID, kept in the SDK's own preferences) and stays
// the same after that.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    public static final int INIT_OK = 0;

    public static int InitSdk(Context context, boolean isLogEnable, IIdentifierListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("msa_device_ids", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        String deviceOaid = oaid;
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return deviceOaid;
            }
        });
        return INIT_OK;
    }
}
