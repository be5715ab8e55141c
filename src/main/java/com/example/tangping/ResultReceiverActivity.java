package com.example.tangping;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.example.tangping.channel.FlutterChannel;

/**
 * Invisible activity that opens a system settings screen and, once the user returns, reports the
 * result over the Flutter channel.
 */
public class ResultReceiverActivity extends Activity {
    public static final  int OVERLAY_PERMISSION_REQUEST_CODE = 1;
    public static final int REQUEST_NOTIFICATION_CODE = 2;
    public static final  String  NOTIFICATION_ID= "lock_screen_channel_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // A 1x1 window on a transparent background, so only the settings screen shows.
        getWindow().setLayout(1, 1);
        // The "type" extra is required. Any value other than "requestOverlayPermission" takes the
        // notification path.
        String type = getIntent().getStringExtra("type");
        if (type.equals("requestOverlayPermission")) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            requestNotify();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // Overlay status is only sent when permission was granted.
            if (Settings.canDrawOverlays(this)) {
                FlutterChannel.instance("my_channel_id", "tangping_plugin")
                        .sendMessage("overlayStatus", true);
            }
            finish();

        }
        if (requestCode == REQUEST_NOTIFICATION_CODE) {
            // 处理从设置界面返回后的逻辑
            FlutterChannel.instance("my_channel_id", "tangping_plugin")
                    .sendMessage("notificationStatus", NotificationManagerCompat.from(this).areNotificationsEnabled());
            finish();
            }
    }

    /**
     * Opens notification settings only while notifications are disabled; else reports them enabled
     * at once.
     */
    public void requestNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean enabled = this.getSystemService(NotificationManager.class).areNotificationsEnabled();
            if (!enabled) {
                // From Android 13 the settings screen opens on the "lock_screen_channel_id"
                // channel.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, NOTIFICATION_ID);
                startActivityForResult(intent, REQUEST_NOTIFICATION_CODE);
            } else {
                onActivityResult(REQUEST_NOTIFICATION_CODE, RESULT_OK, null);
            }
        } else {
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (!enabled) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, REQUEST_NOTIFICATION_CODE);
            } else {
                onActivityResult(REQUEST_NOTIFICATION_CODE, RESULT_OK, null);
            }
        }
    }
}
