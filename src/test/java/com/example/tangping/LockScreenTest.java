/*
 * Follows the lock screen flow end to end. unlock sends ACTION_USER_PRESENT to the receiver
 * LockScreenService registers, then creates the LockScreenActivity it starts. That activity either
 * adds an overlay holding ad_container to the WindowManager, or finishes with a toast. Closing or
 * clicking the splash ad starts LockScreenResultService, which the tests run by hand: it credits
 * the ad with the backend, writes a slide_ab_log row and tells Dart addHistory, with await
 * covering the network threads. Other tests cover the daily maximum and force-update notices,
 * cooldown and backoff toasts, load and render failures, and a second credit answered with the
 * maximum.
 */
package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import io.flutter.embedding.android.FlutterActivity;

public class LockScreenTest extends AppTestBase {

    /**
     * Whole seconds, the unit ad_time, fail_ad_time and nextSlideTime are stored in.
     */
    private long now() {
        return CommonUtil.getCurrentTimeMillis() / 1000;
    }

    /**
     * The unlock broadcast reaches the receiver LockScreenService registered; the activity it
     * starts is created.
     */
    private LockScreenActivity unlock() {
        // Creating the service registers its receiver, and idle lets the queued broadcast reach it
        // on the main looper.
        Robolectric.buildService(LockScreenService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        Intent intent = host.getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The receiver starts the activity from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, intent);
        // idle after setup runs work the activity posted while it was created and resumed.
        controller.setup();
        idle();
        return controller.get();
    }

    /**
     * The overlay's ad_container, or null when no overlay is up.
     */
    private ViewGroup overlay() {
        // The overlay is added to the WindowManager, not to an activity's views, so it is found
        // among the shadow's added views by its ad_container id.
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View container = view.findViewById(R.id.ad_container);
            if (container != null) {
                return (ViewGroup) container;
            }
        }
        return null;
    }

    /**
     * Sends a down, a move and an up 10 ms apart, starting at (300,800); for example, dx 600 and
     * dy 0 end at (900,800), a rightward swipe.
     */
    private void fling(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 800, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 800 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 800 + dy, 0));
    }

    /**
     * Runs the LockScreenResultService intent the ad's close or click started.
     */
    private void runResultService() {
        // onHandleIntent is called directly, so the service's work starts on the test thread.
        Intent intent = host.getNextStartedService();
        assertEquals(LockScreenResultService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(LockScreenResultService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void unlockShowsSplashAdAndItsCloseIsCreditedThroughMenta() throws Exception {
        settingJwt();
        LockScreenActivity activity = unlock();
        ViewGroup container = overlay();
        // The overlay is up and ad_time holds the show time, within 2 seconds.
        assertNotNull(container);
        assertEquals(now(), SharedPreferencesHelper.getLong(app, "ad_time", 0), 2);

        // The skip view in the ad's first child closes the ad: the activity finishes, the overlay
        // is removed and the result service is started.
        container.getChildAt(0).findViewWithTag("skip").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, overlay());
        Intent intent = host.getNextStartedService();
        // A type of 0 marks a close and 1 a click; the price is the ecpm setUp set.
        assertEquals(0, intent.getIntExtra("type", -1));
        assertEquals("100", intent.getStringExtra("price"));
        Robolectric.buildService(LockScreenResultService.class, intent).create().get().onHandleIntent(intent);

        // The credit goes through OkHttp on another thread; await idles the main looper until Dart
        // has the message.
        await(() -> !received().isEmpty());
        assertEquals(Collections.singletonList("addHistory:"), received());
        // Exactly one row is written from the credit, with a null sort.
        assertEquals(Collections.singletonList("99999 0.01 null"), rows());
        // A close with a price is credited through /menta; here the answer also raises
        // isForceUpdate and leaves maxSlide false.
        assertTrue(backend.requests.contains("/menta"));
        assertTrue(SettingCode.isForceUpdate);
        assertFalse(SettingCode.maxSlide);
    }

    @Test
    public void splashClickIsCreditedThroughRight() throws Exception {
        settingJwt();
        // With no ecpm, the price sent is "0" and the credit goes to /right instead of /menta.
        MediationAdEcpmInfo.setEcpm(null);
        unlock();
        overlay().getChildAt(0).performClick();
        // peek leaves the intent in place for runResultService to take.
        Intent intent = host.peekNextStartedService();
        assertEquals(1, intent.getIntExtra("type", -1));
        assertEquals("0", intent.getStringExtra("price"));
        runResultService();

        await(() -> !received().isEmpty());
        assertTrue(backend.requests.contains("/right"));
        assertFalse(backend.requests.contains("/menta"));
        assertEquals(Collections.singletonList("99999 0.01 null"), rows());
    }

    @Test
    public void dailyMaximumShowsItsNoticeBriefly() {
        settingJwt();
        // The daily maximum is set both in memory and in preferences until the next midnight.
        SettingCode.maxSlide = true;
        SharedPreferencesHelper.saveLong(app, dbName + ":nextSlideTime", CommonUtil.getTomorrowTime(now()));

        LockScreenActivity activity = unlock();

        // The overlay shows the max_slide drawable instead of an ad, and the activity closes by
        // the time the looper has run 500 ms.
        assertEquals(R.drawable.max_slide, shadowOf(overlay().getBackground()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forceUpdateNoticeOpensSettingsOnRightSwipe() {
        settingJwt();
        SettingCode.isForceUpdate = true;
        LockScreenActivity activity = unlock();
        ViewGroup notice = overlay();
        // The force-update notice is the overlay with the force_update drawable.
        assertEquals(R.drawable.force_update, shadowOf(notice.getBackground()).getCreatedFromResId());

        // A downward fling leaves the notice open.
        fling(notice, 0, 600);
        assertFalse(activity.isFinishing());
        // A rightward fling opens FlutterActivity, sends setInitRoute with /setting to Dart, and
        // finishes the activity.
        fling(notice, 600, 0);

        Intent flutter = host.getNextStartedActivity();
        assertEquals(FlutterActivity.class.getName(), flutter.getComponent().getClassName());
        assertEquals(Collections.singletonList("setInitRoute:/setting"), received());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forceUpdateNoticeClosesOnUpSwipe() {
        settingJwt();
        SettingCode.isForceUpdate = true;
        LockScreenActivity activity = unlock();

        // An upward fling only closes the notice and sends Dart nothing.
        fling(overlay(), 0, -600);

        assertTrue(activity.isFinishing());
        assertTrue(received().isEmpty());
    }

    @Test
    public void cooldownAndBackoffEndWithToast() {
        settingJwt();
        // ad_time 10 s ago leaves a cooldown; the pattern accepts 19 or 20 seconds, since a second
        // boundary may pass between the save and the check.
        SharedPreferencesHelper.saveLong(app, "ad_time", now() - 10);
        assertTrue(unlock().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("广告冷却剩余(19|20)秒"));

        // After one backoff step and a failure 20 s ago, the toast shows 39 or 40 s left: 20
        // elapsed plus about 40 makes the 60 s wait of level 1, whose config value is 1.
        SharedPreferencesHelper.saveLong(app, "ad_time", 0);
        SharedPreferencesHelper.saveLong(app, "fail_ad_time", now() - 20);
        CommonUtil.setCurLimit(app);
        assertTrue(unlock().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("距下次请求广告还有(39|40)秒"));

        // Two more steps reach level 3, value 99999; the toast becomes a fixed text with no count,
        // and no overlay is shown.
        CommonUtil.setCurLimit(app);
        CommonUtil.setCurLimit(app);
        assertTrue(unlock().isFinishing());
        assertEquals("今天没有适合您的广告,明天再来", ShadowToast.getTextOfLatestToast());
        assertEquals(null, overlay());
    }

    @Test
    public void failedSplashRaisesBackoffAndLoadFailureIsLogged() throws Exception {
        settingJwt();
        // failNextRender makes the next splash fail to render: the activity finishes with a toast,
        // fail_ad_time is set to now and the backoff reaches level 1.
        TTAdNative.failNextRender();
        assertTrue(unlock().isFinishing());
        assertEquals("暂无匹配您的广告,1分钟后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(now(), SharedPreferencesHelper.getLong(app, "fail_ad_time", 0), 2);
        assertEquals(1, SettingCode.curLimitNum);

        // Clearing fail_ad_time lets the level 1 wait count as passed, so the next unlock tries to
        // load again and fails at the load.
        SharedPreferencesHelper.saveLong(app, "fail_ad_time", 0);
        TTAdNative.failNextLoad();
        assertTrue(unlock().isFinishing());
        assertEquals(null, overlay());
        // Both failures reach /setLog as separate lines for this user; the load failure is awaited
        // because it is sent asynchronously.
        await(() -> logLines("onSplashLoadFail") == 1);
        assertEquals(1, logLines("onSplashRenderFail"));
    }

    @Test
    public void resultServiceSetsDailyMaximumWhenCountsPassTheConfig() throws Exception {
        // device_count 0 makes the device count from the first credit already pass the config, so
        // that credit sets the daily maximum.
        settingJwt("\"device_count\":\"100\"", "\"device_count\":\"0\"");
        // This intent matches the one an ad close starts: type 0, price 100.
        Intent intent = new Intent(app, LockScreenResultService.class).putExtra("type", 0).putExtra("price", "100");
        Robolectric.buildService(LockScreenResultService.class, intent).create().get().onHandleIntent(intent);

        await(() -> !received().isEmpty());
        assertTrue(SettingCode.maxSlide);
        assertTrue(SharedPreferencesHelper.getBoolean(app, "maxSlide", false));
        // The maximum lasts until the next local midnight, and the credit's row is still written.
        long nextSlideTime = SharedPreferencesHelper.getLong(app, dbName + ":nextSlideTime", 0);
        assertEquals(CommonUtil.getTomorrowTime(now()), nextSlideTime);
        assertEquals(1, rows().size());
        assertTrue(CommonUtil.maxSlide(app, now()));
    }

    @Test
    public void resultServiceErrcode4SetsDailyMaximumWithoutRow() throws Exception {
        settingJwt();
        Intent intent = new Intent(app, LockScreenResultService.class).putExtra("type", 0).putExtra("price", "100");
        LockScreenResultService service = Robolectric.buildService(LockScreenResultService.class, intent).create().get();
        // The first credit succeeds; the second is answered with the daily maximum, which sets
        // maxSlide and nextSlideTime but writes no row and sends Dart nothing more.
        service.onHandleIntent(intent);
        await(() -> !received().isEmpty());

        service.onHandleIntent(intent);
        await(() -> SettingCode.maxSlide);
        assertEquals(CommonUtil.getTomorrowTime(now()), SharedPreferencesHelper.getLong(app, dbName + ":nextSlideTime", 0));
        // idle flushes any late main-thread message before the count.
        idle();
        assertEquals(1, received().size());
        assertEquals(1, rows().size());
    }

    @Test
    public void resultServiceReportsFailedInsertInsteadOfHistory() throws Exception {
        settingJwt();
        // Dropping the table makes the insert fail after the backend has been called.
        com.example.tangping.util.DatabaseHelper.getInstance(app, dbName, 2).getWritableDatabase()
                .execSQL("DROP TABLE slide_ab_log");
        Intent intent = new Intent(app, LockScreenResultService.class).putExtra("type", 0).putExtra("price", "100");
        Robolectric.buildService(LockScreenResultService.class, intent).create().get().onHandleIntent(intent);

        // The failure is logged as insertSqlliteFail, and Dart gets no addHistory.
        await(() -> logLines("insertSqlliteFail") == 1);
        assertTrue(backend.requests.contains("/menta"));
        idle();
        assertTrue(received().isEmpty());
    }
}
