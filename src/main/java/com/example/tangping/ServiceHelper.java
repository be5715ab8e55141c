package com.example.tangping;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceHelper {

    /**
     * From O on the service is started as a foreground service; it calls startForeground itself.
     */
    public static void startService(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
