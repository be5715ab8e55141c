/*
 * Foreground service that stays alive with a persistent notification and listens for device unlock
 * (USER_PRESENT) through LockScreenReceiver. onCreate must create the notification channel before
 * startForeground, because on API 26+ the notification refers to that channel, and only then
 * registers the receiver. onDestroy undoes these steps in reverse. LogUtil markers record how far
 * onCreate got.
 */
package com.example.tangping;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.example.tangping.util.LogUtil;

public class LockScreenService extends Service {
    /**
     * Kept final so the exact instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final LockScreenReceiver lockScreenReceiver = new LockScreenReceiver();
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "LOCKSCREENSERVICE";
    /**
     * The system sends this broadcast once the user gets past the keyguard.
     */
    public static final String UNLOCK_ACTION = "android.intent.action.USER_PRESENT";
    private NotificationManager manager;
    private BroadcastReceiver screenOffReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logToExternalFile(this, "onCreate");
        createNotificationChannel();
        LogUtil.logToExternalFile(this, "onCreate1");
        // Called from onCreate so the service becomes foreground as soon as it is created.
        startForeground(NOTIFICATION_ID, buildNotification());
        LogUtil.logToExternalFile(this, "onCreate2");
        registerUnLockScreenReceiver();
        LogUtil.logToExternalFile(this, "onCreate3");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26+. Below that, manager stays null, which is why onDestroy
        // checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("lock_screen_channel_id", "Lock Screen Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification reopens MainActivity without stacking a duplicate on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "lock_screen_channel_id")
                .setContentTitle("躺屏") // 通知栏标题
                .setContentText("点亮你的屏,每天乐不停") // 通知栏内容
                .setContentIntent(pendingIntent) // 点击通知之后的意图
                .setSmallIcon(R.mipmap.ic_launcher).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. The intent is never read here, so that is harmless.
        return START_STICKY;
    }

    public void registerUnLockScreenReceiver() {
        IntentFilter filter = new IntentFilter(UNLOCK_ACTION);
        // Registered at runtime, so unlock events arrive only while this service instance is
        // alive.
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (manager != null) {
            manager.cancelAll();
        }
        stopForeground(true);
        // Unregistering the same receiver instance prevents a leaked-receiver error when the
        // service is destroyed.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }
}
