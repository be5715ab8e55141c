/*
 * Entry activity that starts LockScreenService, opens a FlutterActivity on the cached engine
 * "my_channel_id", and finishes itself, so the user lands in the Flutter UI. It also receives
 * device ids through the DemoHelper.AppIdsUpdater callback and stores the "oaid" value in
 * VlionSdkConfigUtil and SharedPreferences. Helper methods start permission, settings and
 * widget-binding flows; their outcomes return through onActivityResult and
 * onRequestPermissionsResult, matched by the request-code constants.
 */
package com.example.tangping;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.tangping.util.DemoHelper;
import com.example.tangping.util.LogUtil;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.VlionSdkConfigUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class MainActivity extends FlutterActivity implements DemoHelper.AppIdsUpdater {
    String lib = "msaoaidsec";
    public static final String UNLOCK_ACTION = "android.intent.action.USER_PRESENT";
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_PHONE_STATE_PERMISSION = 1;
    public static final String TAG = "MAINACTIVITY";
    public String oaid;

    public static final int REQUEST_SELECT_WIDGET = 7; // 自定义请求码
    public static final String ACTION_ADD_WIDGET = "com.example.tangping.APP_WIDGET";
    /**
     * Request codes 7 and 8 are matched in onActivityResult.
     */
    public static MethodChannel methodChannel;
    private RemoteViews views;
    private int appWidgetId;
    public static final int APPWIDGET_HOST_ID = 8;
    public static final int MY_PERMISSIONS_REQUEST_REORDER_TASKS = 5;
    public static final int REQUEST_BOOT_PERMISSION = 6;
    public static final int REQUEST_CODE_OPEN_SETTINGS = 4;
    public static final int REQUEST_CODE_WRITE_SETTINGS = 3;
    public static final int REQUEST_STORAGE_PERMISSION = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("躺屏");
        LogUtil.logToExternalFile(this, "MainActivity:onCreate");
        Log.d(TAG, "onCreate: ");
        ServiceHelper.startService(getApplicationContext(), LockScreenService.class);
        LogUtil.logToExternalFile(this, "MainActivity:onCreate1");
        // withCachedEngine needs an engine already stored in FlutterEngineCache under this id;
        // otherwise the Flutter activity cannot start.
        startActivity(FlutterActivity.withCachedEngine("my_channel_id").build(this));
        // Finishing here keeps this activity out of the back stack behind the Flutter screen.
        finish();
    }

    @Override
    public void onIdsValid(Map<String, String> ids) {
        // The work is posted to the UI thread, so the static field and preference are written
        // there whatever thread calls back. A missing "oaid" key yields null, which is saved as
        // is.
        runOnUiThread(() -> {
            Log.d(TAG, "onIdsValid:" + ids.get("oaid"));
            VlionSdkConfigUtil.oaid = ids.get("oaid");
            SharedPreferencesHelper.saveString(getApplicationContext(), "oaid", ids.get("oaid"));
        });
    }

    private void requestOverlayPermission() {
        // Settings open only when overlay permission is missing. The result arrives in
        // onActivityResult under OVERLAY_PERMISSION_REQUEST_CODE.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            // 已经有悬浮窗权限
            showOverlayPermissionSuccessToast();
        }

    }

    private void requestStoragePermission() {
        // 申请读和写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * 申请自启动权限
     */
    private void openAutoStartupSettings() {
        Intent intent = new Intent();
        // 系统的设置应用
        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$AppAndNotificationDashboardActivity"));
        // This settings activity is named explicitly and may not exist on every device, so the
        // launch failure is caught and printed.
        try {
            startActivityForResult(intent, REQUEST_CODE_OPEN_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请禁止电池优化权限
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // Opens the system prompt asking to exempt this package from battery optimization.
        context.startActivity(intent);
    }


    public void requestBootPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED},
                    REQUEST_BOOT_PERMISSION);
        }
    }


    public static void startJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MyJobService.class);
        // Job id 1 makes a repeat schedule replace the existing job. The system raises periodic
        // intervals below its minimum (15 minutes on current versions), so 10 s is not honoured.
        JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                .setPeriodic(10 * 1000)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // Flutter is notified on every return from the overlay screen, whatever the
            // resultCode, and checks the actual status itself.
            MyCustomeApplication.methodChannel.invokeMethod("overlayStatus", null);
        }

        if (requestCode == REQUEST_SELECT_WIDGET && resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult: " + "111111111111");
            data.getExtras();
            ComponentName componentName = data.getComponent();
            if (componentName != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                // 获取选择小部件的小部件 ID
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                // If several instances of the returned widget component exist, only the first id
                // is updated and bound.
                if (appWidgetIds.length > 0) {
                    int appWidgetId = appWidgetIds[0];

                    // 更新小部件视图
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    // 请求小部件权限
                    requestWidgetPermission(appWidgetId);
                }

            }
        }

        if (requestCode == APPWIDGET_HOST_ID && resultCode == RESULT_OK) {
            // 用户在小部件选择界面选择了一个小部件
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Uses the appWidgetId and views fields, not values from the result intent.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    private void requestWidgetPermission(int appWidgetId) {
        // Asks the user to allow this app to bind the given widget id.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(intent);
    }

    private void showOverlayPermissionSuccessToast() {
        Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // 处理权限请求结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已被授予
                Toast.makeText(this, "存贮已授予", Toast.LENGTH_SHORT).show();
            } else {
                // 权限未被授予
                Toast.makeText(this, "存贮未授予", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // WRITE_SETTINGS is a special permission, so it is checked with
            // Settings.System.canWrite instead of grantResults. A toast appears only when it is
            // granted.
            if (Settings.System.canWrite(this)) {
                Toast.makeText(this, "系统设置授予", Toast.LENGTH_SHORT).show();
            }
        }

    }


}
