package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.example.tangping.channel.FlutterChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

import io.flutter.embedding.android.FlutterActivity;

public class SystemEntryTest extends AppTestBase {

    private void assertMainActivityStarted() {
        Intent intent = host.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootStartsMainActivityUnlessInForeground() {
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(host.getNextStartedActivity());

        shadowOf(activityManager).setProcesses(Collections.emptyList());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertMainActivityStarted();
    }

    @Test
    public void scheduledJobStartsMainActivity() {
        MainActivity.startJob(app);
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1);
        assertTrue(job.isPeriodic());
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());

        assertFalse(Robolectric.buildService(MyJobService.class).create().get().onStartJob(null));

        assertMainActivityStarted();
    }

    @Test
    public void widgetDrawsItsLayoutAndAddBroadcastAsksToBind() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
        int id = shadowWidgets.createWidget(AppWidgetProvider.class, R.layout.widget_layout);
        assertNotNull(shadowWidgets.getViewFor(id).findViewById(R.id.widget_image));

        app.sendBroadcast(new Intent(MainActivity.ACTION_ADD_WIDGET).setPackage(app.getPackageName()));
        idle();

        Intent bind = host.getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(new ComponentName(app, AppWidgetProvider.class),
                bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        assertTrue(bind.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
    }

    @Test
    public void detailLoadsDownloadPageAndShowsNumberOfNewIntent() {
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class).setup();
        DetailActivity detail = controller.get();
        assertEquals("https://app-host.example/download.php",
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tangping://detail/42")));

        assertEquals("Random Number: 42", ((TextView) detail.findViewById(R.id.detailContent)).getText().toString());
    }

    @Test
    public void publicCallsOfMainActivityAndFlutterChannel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        host.getNextStartedActivity();
        MainActivity.requestIgnoreBatteryOptimizations(main);
        Intent battery = host.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        main.requestBootPermission();
        assertEquals(Manifest.permission.RECEIVE_BOOT_COMPLETED,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        FlutterChannel channel = FlutterChannel.instance("my_channel_id", "tangping_plugin");
        channel.sendMessage("addHistory", "");
        assertEquals(Collections.singletonList("addHistory:"), received());
        channel.startActivity(main, "my_channel_id");
        Intent flutter = host.getNextStartedActivity();
        assertEquals(FlutterActivity.class.getName(), flutter.getComponent().getClassName());

        channel.setMethodCallHandler(app);
        assertEquals(false, call("getOverlayStatus", null).result);
        assertTrue(call("settingJwt", null).notImplemented);

        channel.destroyEngine();
        assertFalse(dart.isExecutingDart());
    }
}
