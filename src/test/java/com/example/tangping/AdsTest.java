/*
 * Tests the reward and interstitial ads that Flutter requests over the plugin channel, using
 * AppTestBase's helpers. Each test first calls settingJwt, opens a FlutterActivity and invokes a
 * channel method. It then checks what followed: the started MediationRewardActivity intent, the
 * latest toast, the calls Flutter received, the rows written, the backend's /sign requests and log
 * lines. The screen field holds the latest FlutterActivity, whose shadow yields the activities it
 * started.
 */
package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;

public class AdsTest extends AppTestBase {

    private Activity screen;

    /**
     * Every request uses price "10", which rewardScreen checks arrives as the intent's price
     * extra.
     */
    private Map<String, String> reward(String index) {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("index", index);
        arguments.put("price", "10");
        return arguments;
    }

    /**
     * Flutter asks for the reward ad; the screen it starts plays the ad and is closed by it.
     */
    private ActivityController<MediationRewardActivity> rewardScreen(String index) {
        // A fresh FlutterActivity per request means getNextStartedActivity sees only what this
        // call started.
        screen = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        assertEquals(true, call("rewardActivity", reward(index)).result);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediationRewardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("10", intent.getStringExtra("price"));
        ActivityController<MediationRewardActivity> controller =
                Robolectric.buildActivity(MediationRewardActivity.class, intent).setup();
        // Runs the looper so the ad's posted work finishes before the caller checks the screen.
        idle();
        return controller;
    }

    @Test
    public void rewardSignsInThroughBackendThenCountReachesIndex() throws Exception {
        settingJwt();
        ActivityController<MediationRewardActivity> controller = rewardScreen("1");
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        await(() -> !received().isEmpty());
        assertEquals(Collections.singletonList("addSignIn:1"), received());
        assertEquals(Collections.singletonList("99998 0.1 1"), rows());
        // The stored sign-in count is now 1 and stays so until its day ends.
        assertEquals(1, CommonUtil.maxSignInCount(app, CommonUtil.getCurrentTimeMillis() / 1000));
        assertEquals(1, logLines("logEcpmInfo"));

        // Asking again at index 1, which the count has reached, opens no screen; instead Flutter
        // gets addSignIn:0 after the first call.
        assertEquals(true, call("rewardActivity", reward("1")).result);
        assertEquals(Collections.singletonList("addSignIn:1"), received().subList(0, 1));
        assertEquals("addSignIn:0", received().get(1));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedSignInIsNotSentAgainByTheNextScreen() throws Exception {
        settingJwt();
        rewardScreen("2").pause().stop().destroy();
        await(() -> !received().isEmpty());
        // Index 2 opens a second screen; its sign-in passes the backend's max_user_signs and fails.
        rewardScreen("2").pause().stop().destroy();
        // Waits until both screens' sign-ins have reached the backend as /sign requests.
        await(() -> Collections.frequency(backend.requests, "/sign") == 2);

        // The third screen's ad load fails. After 300 ms there are still only two /sign requests,
        // so neither that screen nor the failed second sign-in sends another.
        TTAdNative.failNextLoad();
        rewardScreen("2").pause().stop().destroy();
        Thread.sleep(300);
        assertEquals(2, Collections.frequency(backend.requests, "/sign"));
    }

    @Test
    public void rewardWithoutNetworkOnlyToasts() {
        settingJwt();
        screen = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        // Null network info makes the network check fail before any screen starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(true, call("rewardActivity", reward("1")).result);

        assertEquals("当前没网,请打开网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rewardFailureBacksOffFromRewardAdTimeout() {
        settingJwt();
        TTAdNative.failNextLoad();
        assertTrue(rewardScreen("1").get().isFinishing());
        assertEquals("暂无匹配您的广告,1分钟后再试", ShadowToast.getTextOfLatestToast());
        long failed = SharedPreferencesHelper.getLong(app, "fail_reward_ad_time", 0);
        // The failure time is stored in seconds; the check allows 2 seconds of drift.
        assertEquals(CommonUtil.getCurrentTimeMillis() / 1000, failed, 2);

        assertTrue(rewardScreen("1").get().isFinishing());
        // A request inside the first minute is refused with a countdown. The pattern accepts 59 or
        // 60 because a second may pass between the failure and this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("距下次请求广告还有(59|60)秒"));

        // Clearing the failure time lets the next request through, and its load fails again; the
        // request after that gets the toast saying there are no more ads today.
        SharedPreferencesHelper.saveLong(app, "fail_reward_ad_time", 0);
        TTAdNative.failNextLoad();
        rewardScreen("1");
        assertTrue(rewardScreen("1").get().isFinishing());
        assertEquals("今天没有适合您的广告,明天再来", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialShowsInterstitialCountTimes() throws Exception {
        settingJwt();
        Robolectric.buildActivity(FlutterActivity.class).setup();

        assertEquals(true, call("showInterstitialFull", Collections.singletonMap("listen", "home")).result);
        idle();

        // Waits for two InterstitialFull log lines, then lets 200 ms and the looper pass, to show
        // that no third line is logged.
        await(() -> logLines("type=InterstitialFull") >= 2);
        Thread.sleep(200);
        idle();
        assertEquals(2, logLines("type=InterstitialFull"));
    }
}
