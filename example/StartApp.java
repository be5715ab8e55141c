/*
 * Runs the app's start-up flow end to end in one Robolectric test, and can also be run from a
 * plain main that exits 0 or 1. The steps follow the app's own start order: MainActivity, then the
 * service and FlutterActivity it queues, then Flutter's settingJwt call with the session from
 * example/session.json. After that come an unlock broadcast that opens LockScreenActivity, a click
 * on the overlay's skip view, and LockScreenResultService. Each step takes its intent from the
 * application's queue of started activities or services, so the steps only work in this order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.example.tangping.LockScreenActivity;
import com.example.tangping.LockScreenResultService;
import com.example.tangping.LockScreenService;
import com.example.tangping.MainActivity;
import com.example.tangping.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * Starts the app as Android would, with Robolectric as the host, and plays the Flutter side
 * through the Flutter stand-in: opening call, one unlock, the splash ad shown and skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore runs the test in this process; the printed failure traces and the exit status
        // are all a caller gets back.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // 1. The host has created the manifest's Application; now the launcher activity.
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedService pops the oldest queued service intent, here the one queued while
        // MainActivity was set up; startCommand(0, 1) delivers it with no flags and start id 1.
        Robolectric.buildService(LockScreenService.class, host.getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildActivity(FlutterActivity.class, host.getNextStartedActivity()).setup();

        // 2. Flutter's opening call, with the sample session.
        DartExecutor dart = FlutterEngineCache.getInstance().get("my_channel_id").getDartExecutor();
        Map<String, String> session = CommonUtil.jsonToMap(Files.readString(Path.of("example/session.json")));
        System.out.println("settingJwt answered: " + dart.invokeFromDart("tangping_plugin", "settingJwt", session).result);

        // 3. An unlock; the splash ad shows in the overlay and is closed through its skip control.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Running the main looper delivers the broadcast to its receiver, which queues the
        // LockScreenActivity intent taken on the next line.
        idle();
        Robolectric.buildActivity(LockScreenActivity.class, host.getNextStartedActivity()).setup();
        idle();
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        // Every view added through the WindowManager is searched, because the splash overlay is
        // attached there; each view tagged skip that is found gets clicked.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View skip = view.findViewWithTag("skip");
            if (skip != null) {
                skip.performClick();
            }
        }
        // The next queued service intent has to be the LockScreenResultService start that the skip
        // click led to.
        Robolectric.buildService(LockScreenResultService.class, host.getNextStartedService()).create().startCommand(0, 1);
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, running the looper each
        // time, and stops as soon as any call on tangping_plugin has reached Flutter.
        for (int i = 0; i < 200 && dart.received("tangping_plugin").isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }

        // 4. What Flutter received, and the rows now in the database.
        for (MethodCall call : dart.received("tangping_plugin")) {
            System.out.println("flutter received: " + call.method + " " + call.arguments);
        }
        // The file is the database named by the session's dbName value.
        String dbPath = app.getDatabasePath(session.get("dbName")).getPath();
        // Opened read-only, so printing cannot change what the app wrote; try-with-resources
        // closes the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT id, type, money, create_time, sort FROM slide_ab_log", null)) {
            while (rows.moveToNext()) {
                System.out.println("slide_ab_log: id=" + rows.getLong(0) + " type=" + rows.getString(1) + " money="
                        + rows.getString(2) + " create_time=" + rows.getString(3) + " sort=" + rows.getString(4));
            }
        }
    }

    /**
     * Runs the due tasks queued on the main looper, which delivers broadcasts and posted work
     * between steps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
