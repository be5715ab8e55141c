/*
 * Gives each Robolectric test a freshly reset app. The first test starts one Backend for the whole
 * JVM on the port of the tangping.baseUrl system property. Each test then clears the static state
 * of SettingCode, FlutterChannel, TTAdSdk and VlionSdkConfigUtil, empties the backend's request
 * list and picks a new random database name. Tests drive the app the way Flutter would, through
 * call and settingJwt on the tangping_plugin channel. They then read back what Dart received, what
 * the backend logged for this user, and which rows the user's database holds, with await letting
 * answers from other threads reach the main looper first.
 */
package com.example.tangping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.example.tangping.channel.FlutterChannel;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.VlionSdkConfigUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Backend;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The app as the host started it for each test, the Dart side of its engine, and the backend
 * replacement at tangping.baseUrl (settings: src/test/resources/backend.properties).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The nested timeout and reward_ad_timeout objects map a backoff level to its value, so level
     * 2 of timeout is 5 and level 2 of reward_ad_timeout is 99999.
     */
    static final String CONFIG = "{\"next_slide_time\":\"30\",\"show_ad_time\":\"1\",\"user_count\":\"100\","
            + "\"device_count\":\"100\",\"interstitial_count\":\"2\",\"ad_space1\":\"901\",\"ad_space2\":\"902\","
            + "\"ad_space3\":\"903\",\"timeout\":{\"1\":\"1\",\"2\":\"5\",\"3\":\"99999\"},"
            + "\"reward_ad_timeout\":{\"1\":\"1\",\"2\":\"99999\"}}";
    /**
     * The backend is started once per JVM, and only its request list is cleared in setUp, so each
     * test sees the requests made after its own setUp.
     */
    static Backend backend;
    Application app;
    ShadowApplication host;
    DartExecutor dart;
    String dbName;

    @Before
    public void setUpApp() throws Exception {
        if (backend == null) {
            backend = Backend.start(URI.create(System.getProperty("tangping.baseUrl")).getPort(),
                    "src/test/resources/backend.properties");
        }
        // Process-wide state outlives the host's Application between tests: start it afresh.
        setStatic(FlutterChannel.class, "flutterChannel", null);
        // TTAdSdk keeps its init config and ready flag in private statics; resetting them by
        // reflection leaves isSdkReady false until the test's own init.
        setStatic(TTAdSdk.class, "config", null);
        setStatic(TTAdSdk.class, "ready", false);
        // LockScreenTest expects this ecpm as the price in the result service intent; a test sets
        // null to take the other price path.
        MediationAdEcpmInfo.setEcpm("100");
        // SettingCode statics are the app's in-memory session; empty strings, empty maps and zero
        // counters mean a test that skips settingJwt sees no user, no config and no backoff.
        SettingCode.dbName = "";
        SettingCode.jwt = "";
        SettingCode.config = new HashMap<>();
        SettingCode.maxSlide = false;
        SettingCode.curLimitNum = 0;
        SettingCode.curNextLimitTime = 0;
        SettingCode.curLimitRewardNum = 0;
        SettingCode.curNextLimitRewardTime = 0;
        SettingCode.limitMap = new HashMap<>();
        SettingCode.limitRewardMap = new HashMap<>();
        SettingCode.isForceUpdate = false;
        SettingCode.ab = true;
        VlionSdkConfigUtil.oaid = null;
        backend.requests.clear();
        // dart is the executor of the engine cached as my_channel_id, the id MainActivity hands to
        // FlutterActivity, so calls through it reach the app's tangping_plugin handler.
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        dart = FlutterEngineCache.getInstance().get("my_channel_id").getDartExecutor();
        // A random name per test keeps each test's SQLite file and its dbName-prefixed preferences
        // apart, and logLines finds this user through the jwt built from it.
        dbName = "user-" + java.util.UUID.randomUUID() + ".db";
    }

    /**
     * Writes a private static by reflection; if the field is renamed, NoSuchFieldException fails
     * the test.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The Reply holds what the handler answered: the result, or notImplemented for an unknown
     * method.
     */
    DartExecutor.Reply call(String method, Object arguments) {
        return dart.invokeFromDart("tangping_plugin", method, arguments);
    }

    /**
     * Flutter's opening call for a new user, with CONFIG changed by the given replacements.
     */
    DartExecutor.Reply settingJwt(String... replacements) {
        // Replacements go in pairs of old text then new text, and String.replace changes every
        // occurrence; for example, "\"device_count\":\"100\"", "\"device_count\":\"0\"" sets
        // device_count to 0. An odd count throws on the last index.
        String config = CONFIG;
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Map<String, String> session = new HashMap<>();
        session.put("dbName", dbName);
        // The jwt is built from dbName so the backend's log lines can be traced to this test's
        // user.
        session.put("jwt", "jwt-" + dbName);
        session.put("config", config);
        session.put("isShowAb", "1");
        return call("settingJwt", session);
    }

    /**
     * Each message Dart got on tangping_plugin, in order, as method:arguments, for example
     * overlayStatus:true.
     */
    List<String> received() {
        return dart.received("tangping_plugin").stream()
                .map(call -> call.method + ":" + call.arguments).collect(Collectors.toList());
    }

    /**
     * Runs the main looper until the condition holds, while other threads (OkHttp) answer.
     */
    static void await(Condition condition) throws Exception {
        // Up to 500 rounds of a 20 ms sleep followed by idle, about 10 s in all; idle runs
        // main-thread work posted by network callbacks, such as sends to Dart.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.holds());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * How many /setLog lines of this test's user the backend logged that hold the text.
     */
    long logLines(String text) throws java.io.IOException {
        // The path is relative to the working directory; a missing file means nothing was logged
        // yet, so the count is 0.
        java.nio.file.Path log = java.nio.file.Path.of("target/test-backend-setlog.log");
        if (!java.nio.file.Files.exists(log)) {
            return 0;
        }
        try (java.util.stream.Stream<String> lines = java.nio.file.Files.lines(log)) {
            // The space after the jwt keeps one user's name from matching as a prefix of a longer
            // one.
            return lines.filter(line -> line.contains("user=jwt-" + dbName + " ") && line.contains(text)).count();
        }
    }

    /**
     * The rows of slide_ab_log as "type money sort".
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opens the helper the app uses for dbName at version 2; columns are read as strings, so a
        // null sort prints as null, as in 99999 0.01 null.
        try (Cursor cursor = DatabaseHelper.getInstance(app, dbName, 2).getReadableDatabase()
                .rawQuery("SELECT type, money, sort FROM slide_ab_log ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }
}
