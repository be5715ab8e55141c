package com.example.tangping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LockScreenService for USER_PRESENT: every unlock opens LockScreenActivity.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent lockIntent = new Intent(context, LockScreenActivity.class);
        // Started from a receiver, so it needs a task of its own.
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(lockIntent);
    }
}
