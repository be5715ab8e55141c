/*
 * Checks the app's side of the tangping_plugin channel and its launch path. Each test drives the
 * app as Dart would, through call or settingJwt. It then reads the effect from SettingCode
 * statics, shared preferences, started intents, Robolectric shadows or the messages Dart received.
 * The permission tests follow the whole round trip: the plugin starts ResultReceiverActivity,
 * which asks for a system settings screen for a result and sends the outcome back to Dart.
 * exitStatusOf turns System.exit into a returned status, so exitApp and the developer-mode check
 * can be asserted without ending the test JVM.
 */
package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.VlionSdkConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;

public class ChannelTest extends AppTestBase {

    /**
     * setup creates, starts and resumes the screen; activities the plugin starts afterwards are
     * recorded on this screen's shadow.
     */
    private Activity flutterScreen() {
        return Robolectric.buildActivity(FlutterActivity.class).setup().get();
    }

    @Test
    public void launcherStartsServiceAndOpensFlutterOnCachedEngine() {
        // setup runs create, start and resume, so everything MainActivity does at launch has
        // happened before the asserts.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The service intent is only recorded; building the service from it runs onCreate, which
        // posts the foreground notification.
        Intent service = host.getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        Service lockScreenService = Robolectric.buildService(LockScreenService.class, service).create().get();
        assertEquals("躺屏", shadowOf(lockScreenService).getLastForegroundNotification().extras.getString("android.title"));
        Intent flutter = host.getNextStartedActivity();
        assertEquals(FlutterActivity.class.getName(), flutter.getComponent().getClassName());
        // FlutterActivity is told to reuse the engine cached under my_channel_id, the same engine
        // whose executor the tests call.
        assertEquals("my_channel_id", flutter.getStringExtra(FlutterActivity.EXTRA_CACHED_ENGINE_ID));
        assertTrue(main.isFinishing());
        assertTrue(dart.isExecutingDart());
    }

    @Test
    public void settingJwtKeepsAndStoresTheSession() {
        // A Boolean true result means the handler answered success(true).
        assertEquals(true, settingJwt().result);

        assertEquals(dbName, SettingCode.dbName);
        assertEquals("jwt-" + dbName, SharedPreferencesHelper.getString(app, "jwt", ""));
        assertEquals(dbName, SharedPreferencesHelper.getString(app, "dbName", ""));
        // The raw config text is stored unchanged, while SettingCode.config holds it parsed and
        // limitMap and limitRewardMap hold the two nested timeout objects.
        assertEquals(CONFIG, SharedPreferencesHelper.getString(app, "config", ""));
        assertEquals("901", SettingCode.config.get("ad_space1"));
        assertEquals("5", SettingCode.limitMap.get("2"));
        assertEquals("99999", SettingCode.limitRewardMap.get("2"));
        assertTrue(SharedPreferencesHelper.getBoolean(app, "settingAb", false));
        // The SDK is readied by settingJwt itself, not only by initAd.
        assertTrue(TTAdSdk.isSdkReady());
        // settingJwt leaves an oaid in preferences and copies the same value into
        // VlionSdkConfigUtil.oaid, which setUp had cleared.
        String oaid = SharedPreferencesHelper.getString(app, "oaid", "");
        assertFalse(oaid.isEmpty());
        assertEquals(oaid, VlionSdkConfigUtil.oaid);
        // No log message may contain the user's jwt.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("jwt-" + dbName)));
    }

    @Test
    public void settingAbSettingConfigClearJwtAndExitApp() {
        settingJwt();
        // settingAb takes a bare Boolean argument, not a map.
        call("settingAb", false);
        assertFalse(SettingCode.ab);
        assertFalse(SharedPreferencesHelper.getBoolean(app, "settingAb", true));

        // A config with only three keys is enough to set ad_space3 and level 1 of both backoff
        // maps.
        call("settingConfig", "{\"timeout\":{\"1\":\"7\"},\"reward_ad_timeout\":{\"1\":\"8\"},\"ad_space3\":\"42\"}");
        assertEquals("42", SettingCode.config.get("ad_space3"));
        assertEquals("7", SettingCode.limitMap.get("1"));
        assertEquals("8", SettingCode.limitRewardMap.get("1"));

        // The helper is fetched before clearJwt so its identity can be compared afterwards.
        DatabaseHelper db = DatabaseHelper.getInstance(app, dbName, 2);
        assertEquals(true, call("clearJwt", null).result);
        assertEquals("", SettingCode.jwt);
        assertEquals("", SharedPreferencesHelper.getString(app, "jwt", ""));
        // clearJwt drops the jwt but keeps dbName, and the next getInstance call builds a new
        // helper.
        assertEquals(dbName, SharedPreferencesHelper.getString(app, "dbName", ""));
        assertNotSame(db, DatabaseHelper.getInstance(app, dbName, 2));

        // exitApp ends the process with status 0, which exitStatusOf catches and returns.
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> call("exitApp", null)));
    }

    @Test
    public void coldStartWithStoredJwtRebuildsTheSession() {
        // These preferences match what an earlier run left behind; a nextSlideTime of
        // Long.MAX_VALUE keeps the daily maximum in force.
        SharedPreferencesHelper.saveString(app, "jwt", "stored-jwt");
        SharedPreferencesHelper.saveString(app, "dbName", dbName);
        SharedPreferencesHelper.saveString(app, "config", CONFIG);
        SharedPreferencesHelper.saveBoolean(app, "maxSlide", true);
        SharedPreferencesHelper.saveLong(app, dbName + ":nextSlideTime", Long.MAX_VALUE);

        // Calling onCreate again replays a cold start, so the Application must rebuild the session
        // from preferences without any settingJwt call.
        app.onCreate();

        assertEquals("5", SettingCode.limitMap.get("2"));
        assertEquals("99999", SettingCode.limitRewardMap.get("2"));
        assertTrue(SettingCode.maxSlide);
        assertTrue(TTAdSdk.isSdkReady());
        assertFalse(SharedPreferencesHelper.getString(app, "oaid", "").isEmpty());
        // getConfig reads ad_space3 from the restored config.
        assertEquals("903", com.example.tangping.util.CommonUtil.getConfig(app, "ad_space3"));
    }

    @Test
    public void overlayPermissionIsAskedAndReported() {
        Activity screen = flutterScreen();
        // Robolectric reports no overlay permission until ShadowSettings grants it.
        assertEquals(false, call("getOverlayStatus", null).result);

        assertEquals(true, call("requestOverlayPermission", null).result);
        // The plugin starts ResultReceiverActivity with a type extra naming the request; the test
        // must build the receiver from that intent to run it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("requestOverlayPermission", intent.getStringExtra("type"));
        Activity receiver = Robolectric.buildActivity(ResultReceiverActivity.class, intent).setup().get();
        // The receiver in turn opens the settings screen with startActivityForResult.
        Intent settings = shadowOf(receiver).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // The grant comes before the result because the receiver reads the live permission when
        // the result arrives and sends it as overlayStatus.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(receiver).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("overlayStatus:true"), received());
        // The receiver finishes once it has reported.
        assertTrue(receiver.isFinishing());
        assertEquals(true, call("getOverlayStatus", null).result);
    }

    @Test
    public void notificationPermissionIsAskedAndReported() {
        Activity screen = flutterScreen();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notifications are switched off so the first report is false.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(false, call("getNotificationStatus", null).result);

        assertEquals(true, call("requestNotify", null).result);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity receiver = Robolectric.buildActivity(ResultReceiverActivity.class, intent).setup().get();
        Intent settings = shadowOf(receiver).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings screen opens on the app's lock_screen_channel_id notification channel.
        assertEquals("lock_screen_channel_id", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // A result while notifications are still off is reported as false.
        shadowOf(receiver).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("notificationStatus:false"), received());
        assertTrue(receiver.isFinishing());

        // Built again from the same intent with notifications on, the receiver reports true
        // straight from setup, with no result delivered; with them off, the first build reported
        // nothing until a result came.
        shadowOf(notifications).setNotificationsEnabled(true);
        receiver = Robolectric.buildActivity(ResultReceiverActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("notificationStatus:false", "notificationStatus:true"), received());
        assertTrue(receiver.isFinishing());
        assertEquals(true, call("getNotificationStatus", null).result);
    }

    @Test
    public void addSignInWritesTheRowFlutterGives() {
        // settingJwt goes first so the plugin has a dbName to open.
        settingJwt();
        Map<String, String> row = new HashMap<>();
        row.put("type", "3");
        row.put("money", "1.5");
        row.put("create_time", "1700000000");
        row.put("sort", "2");

        // create_time is sent but rows() does not read it back.
        assertEquals(true, call("addSignIn", row).result);

        assertEquals(Collections.singletonList("3 1.5 2"), rows());
    }

    @Test
    public void initAdAndPermissionAndUnknownMethods() {
        flutterScreen();
        // initAd also leaves the SDK ready.
        assertEquals(true, call("initAd", null).result);
        assertTrue(TTAdSdk.isSdkReady());
        assertEquals(true, call("requestPermissionIfNecessary", null).result);
        // A method the handler does not know is answered notImplemented rather than with an error.
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void developerModeClosesTheAppOnAnyCall() {
        Activity screen = flutterScreen();
        // Developer options are turned on in global settings; the check runs on the next channel
        // call, whatever its method.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);

        assertEquals(Integer.valueOf(0), exitStatusOf(() -> call("getOverlayStatus", null)));

        // Besides exiting with 0, the app shows a toast and finishes the Flutter screen.
        assertEquals("请关闭开发者模式", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Runs the call with System.exit turned into an exception; returns the exit status, or null.
     */
    @SuppressWarnings("removal")
    private static Integer exitStatusOf(Runnable call) {
        // The previous manager is put back in finally so later tests exit normally.
        SecurityManager previous = System.getSecurityManager();
        // A one-element array lets the anonymous class store the status.
        Integer[] status = new Integer[1];
        // checkExit records the code and throws, which stops System.exit before the JVM halts; the
        // exception then unwinds out of the call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }

            // An empty checkPermission lets every other check pass, including the
            // setSecurityManager call that restores the previous manager.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            call.run();
        } catch (SecurityException expected) {
            // the app tried to end the process
        } finally {
            System.setSecurityManager(previous);
        }
        // A call that never tries to exit leaves the status null.
        return status[0];
    }
}
