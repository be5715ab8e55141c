package com.example.tangping;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.example.tangping.channel.FlutterChannel;
import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.SetLogApi;
import com.example.tangping.request.SetLogResponse;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.DemoHelper;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.TTAdManagerHolder;
import com.example.tangping.util.TestHelper;
import com.example.tangping.util.VlionSdkConfigUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Application-wide hub. It owns the cached Flutter engine and the "tangping_plugin" method
 * channel, tracks the resumed activity through lifecycle callbacks, and receives device ids as a
 * DemoHelper.AppIdsUpdater.
 */
public class MyCustomeApplication extends Application implements  Application.ActivityLifecycleCallbacks, DemoHelper.AppIdsUpdater {
    /**
     * Raised on every resume and lowered on every pause, so it counts activities that are
     * currently resumed. isAppInForeground reads it.
     */
    public  static int visibleActivities = 0;
    public static  final int OVERLAY_PERMISSION_REQUEST_CODE = 1;
    private Activity mCurrentActivity;
    /**
     * Passed unchanged to every DemoHelper created in this class.
     */
    String lib = "msaoaidsec";
    private static final String TAG = "MyCustomeApplication";
    private static final String TAG_EXCEPTION = "EXCEPTION";

    public static MethodChannel methodChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine is created and started before any activity exists, so Dart code is already
        // running when the first screen attaches to it.
        FlutterEngine flutterEngine = new FlutterEngine(this);
        // Configure the FlutterEngine and start execution
        flutterEngine.getNavigationChannel().setInitialRoute("/");
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        // Cache the FlutterEngine with a unique ID
        FlutterEngineCache.getInstance().put("my_channel_id", flutterEngine);
        setDefaultFontSize();
        // Registered here so mCurrentActivity and visibleActivities follow activities from the
        // first resume on.
        registerActivityLifecycleCallbacks(this);
    try {
        // Bound to the engine cached under "my_channel_id". That key and the channel name must
        // match the pair passed to FlutterChannel.instance in this file.
        methodChannel = new MethodChannel(FlutterEngineCache.getInstance().get("my_channel_id").getDartExecutor().getBinaryMessenger(), "tangping_plugin");
        methodChannel.setMethodCallHandler((call, result) -> {

            // Checked before every call is dispatched. With developer mode on, the current task is
            // closed and the process exits, so no result is returned.
            if (CommonUtil.isDeveloperModeEnabled(this)) {
                Toast.makeText(getCurrentActivity(), "请关闭开发者模式", Toast.LENGTH_SHORT).show();
                getCurrentActivity().finishAffinity();
                System.exit(0);
            }
            if (call.method.equals("getOverlayStatus")) {
                result.success(Settings.canDrawOverlays(this));
            }
            else if (call.method.equals("requestOverlayPermission")) {
                // ResultReceiverActivity reports the outcome later as "overlayStatus". The true
                // returned here only means the screen was started.
                Intent intent = new Intent(getCurrentActivity(), ResultReceiverActivity.class);
                intent.putExtra("type", "requestOverlayPermission");
                getCurrentActivity().startActivity(intent);
                result.success(true);}
            else if (call.method.equals("settingJwt")) {
                // Only the keys: the values hold the session token.
                Log.d(TAG, "onCreate: " + ((Map<?, ?>) call.arguments).keySet());
                // Expects string values for "dbName", "jwt", "config" and "isShowAb". "config" is
                // JSON whose "timeout" and "reward_ad_timeout" values are themselves JSON and are
                // parsed into the limit maps.
                Map<String, String> dataMap = (Map<String, String>) call.arguments;
                SettingCode.dbName = dataMap.get("dbName");
                SettingCode.jwt = dataMap.get("jwt");
                String config = dataMap.get("config");
                SettingCode.config = CommonUtil.jsonToMap(config);
                SettingCode.limitMap = CommonUtil.jsonToMap(SettingCode.config.get("timeout"));
                String isShowAb = dataMap.get("isShowAb");
                // Persisted so a later cold start can rebuild the same state in the block after
                // the handler.
                SharedPreferencesHelper.saveString(this, "jwt", SettingCode.jwt);
                SharedPreferencesHelper.saveString(this, "dbName", SettingCode.dbName);
                SharedPreferencesHelper.saveString(this, "config", config);
                // Only "1" sets the flag. Any other value leaves the stored "settingAb" as it was.
                if (isShowAb.equals("1")) {
                    SharedPreferencesHelper.saveBoolean(this, "settingAb", true);
                }

                if (!TTAdSdk.isSdkReady()) {
                    TTAdManagerHolder.init(this);
                    TTAdManagerHolder.start(this,null);
                }
                DemoHelper demoHelper = new DemoHelper(this, lib);
                // Current time is passed in seconds, not milliseconds.
                SettingCode.maxSlide = CommonUtil.initSlide(this, CommonUtil.getCurrentTimeMillis() / 1000);
                SettingCode.limitRewardMap = CommonUtil.jsonToMap(SettingCode.config.get("reward_ad_timeout"));
                demoHelper.getDeviceIds(this);
                result.success(true);
            }
            else if (call.method.equals("settingAb")) {
                Log.d(TAG, "onCreate: " + call.arguments.toString());
                boolean  ab = (boolean)call.arguments;
                SharedPreferencesHelper.saveBoolean(this, "settingAb", ab);
                SettingCode.ab = ab;
                result.success(true);
            }
            else if (call.method.equals("clearJwt")) {
                // Only the jwt key is removed. The stored dbName and config stay, and the database
                // under that name is closed.
                SharedPreferencesHelper.removeKey(this, "jwt");
                SettingCode.jwt = "";
                String dbName = CommonUtil.getDbName(this);
                if (dbName != null && !dbName.isEmpty()) {
                    DatabaseHelper.getInstance(this, dbName, 2).closeDatabase();
                }
                result.success(true);
            }
            else if (call.method.equals("rewardActivity")) {
                Intent intent = new Intent(getCurrentActivity(), MediationRewardActivity.class);
                Map<String, String> dataMap = (Map<String, String>) call.arguments;
                String index = dataMap.get("index");
                String price = dataMap.get("price");
                intent.putExtra("index", index);
                intent.putExtra("price", price);
                // "index" must parse as an integer or parseInt throws. If the sign-in count for
                // the current time already reaches index, Flutter gets "addSignIn" with "0" and no
                // reward screen starts.
                if (CommonUtil.maxSignInCount(this, CommonUtil.getCurrentTimeMillis() / 1000) >= Integer.parseInt(index)) {
                    FlutterChannel.instance("my_channel_id", "tangping_plugin")
                            .sendMessage("addSignIn", "0");
                } else{
                    if (!CommonUtil.isNetworkAvailable(this)) {
                        Toast.makeText(getCurrentActivity(), "当前没网,请打开网络", Toast.LENGTH_SHORT).show();
                        result.success(true);
                        return;
                    }
                    // While the SDK is not ready, the intent is handed to TTAdManagerHolder.start
                    // instead of being started here.
                    if (!TTAdSdk.isSdkReady()) {
                        TTAdManagerHolder.init(this);
                        TTAdManagerHolder.start(getCurrentActivity(),intent);
                    } else {
                        getCurrentActivity().startActivity(intent);
                    }
                }
                result.success(true);
            }
            else if (call.method.equals("settingConfig")) {
                String  config = (String)call.arguments;
                SharedPreferencesHelper.saveString(this, "config", config);
                SettingCode.config = CommonUtil.jsonToMap(config);
                SettingCode.limitMap = CommonUtil.jsonToMap(SettingCode.config.get("timeout"));
                SettingCode.limitRewardMap = CommonUtil.jsonToMap(SettingCode.config.get("reward_ad_timeout"));
                result.success(true);
            }
            else if (call.method.equals("exitApp")) {
                // The reply is posted before the process ends. Nothing after System.exit runs.
                result.success(true);
                System.exit(0);

            } else if (call.method.equals("addSignIn")) {
                Map<String, String> dataMap = (Map<String, String>) call.arguments;
                TestHelper testHelper = new TestHelper(this, dataMap);
                testHelper.addAd();
                result.success(true);
            }
            else if (call.method.equals("showInterstitialFull")) {
                Log.e(TAG, "onCreate: showInterstitialFull");
                Map<String, String> dataMap = (Map<String, String>) call.arguments;
                String listen = dataMap.get("listen");
                if (!CommonUtil.isNetworkAvailable(this)) {
                    Toast.makeText(getCurrentActivity(), "当前没网,请打开网络", Toast.LENGTH_SHORT).show();
                    result.success(true);
                    return;
                }
                // Only the constructor is called, and the object is not kept.
                new InterstitialFull(getCurrentActivity(), listen);
                result.success(true);
            }
            else if (call.method.equals("requestPermissionIfNecessary")) {
                TTAdManagerHolder.get().requestPermissionIfNecessary(getCurrentActivity());
                result.success(true);
            }
            else if (call.method.equals("initAd")) {
                if (!TTAdSdk.isSdkReady()) {
                    TTAdManagerHolder.init(this);
                    TTAdManagerHolder.start(this,null);
                }
                result.success(true);
            }
            else if (call.method.equals("requestNotify")) {
                // ResultReceiverActivity reports back as "notificationStatus". The true here only
                // means the screen was started.
                Intent intent = new Intent(getCurrentActivity(), ResultReceiverActivity.class);
                intent.putExtra("type", "requestNotify");
                getCurrentActivity().startActivity(intent);
                result.success(true);
            }
            else if (call.method.equals("getNotificationStatus")) {
                // Android 13 and later use the platform NotificationManager. Older versions use
                // the compat helper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.success(getSystemService(NotificationManager.class).areNotificationsEnabled());
                } else {
                    result.success(NotificationManagerCompat.from(this).areNotificationsEnabled());
                }
            }
            else {
                result.notImplemented();
            }
        });
        // Cold start with a stored jwt repeats the setup that "settingJwt" performs. The limit
        // maps come from stored config through CommonUtil rather than from fresh JSON.
        if (! CommonUtil.getJwt(this).isEmpty()) {
            DemoHelper demoHelper = new DemoHelper(this, lib);
            demoHelper.getDeviceIds(this);
            if (!TTAdSdk.isSdkReady()) {
                TTAdManagerHolder.init(this);
                TTAdManagerHolder.start(this,null);
            }
            SettingCode.maxSlide = CommonUtil.initSlide(this, CommonUtil.getCurrentTimeMillis() / 1000);
            SettingCode.limitMap  = CommonUtil.getCurLimitConfig(this);
            SettingCode.limitRewardMap = CommonUtil.getCurLimitMediationConfig(this);
            SettingCode.maxSlide = CommonUtil.initSlide(this, CommonUtil.getCurrentTimeMillis() / 1000);
        }
    } catch (Exception exception) {
        // Any exception from channel setup or the cold-start restore is sent through SetLogApi and
        // then dropped. Both callbacks ignore the outcome.
        new SetLogApi(TAG_EXCEPTION, "exception:" + exception.getMessage(),"onCreate", this, "0", "").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
            @Override
            public void onSuccess(ApiResponse<SetLogResponse> data) {
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        visibleActivities++;
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        visibleActivities--;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
    /**
     * True while at least one activity is resumed.
     */
    public static boolean isAppInForeground() {
        return visibleActivities > 0;
    }


    /**
     * Makes scaledDensity equal density, so text ignores the user's font size. For example,
     * density 2.75 gives scaledDensity 2.75.
     */
    public void setDefaultFontSize() {
        // 获取当前的系统配置
        Configuration configuration = getResources().getConfiguration();
        // 将字体大小调整为标准大小
        configuration.fontScale = 1.0f;
        // 获取 DisplayMetrics 实例
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 将新的字体大小应用
        metrics.scaledDensity = configuration.fontScale * metrics.density;
    }

    /**
     * Not cleared on pause or destroy, so this holds the most recently resumed activity.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onIdsValid(Map<String, String> ids) {
        Log.d(TAG, "onIdsValid: " + ids.get("oaid"));
        VlionSdkConfigUtil.oaid = ids.get("oaid");
        SharedPreferencesHelper.saveString(getApplicationContext(), "oaid", ids.get("oaid"));
    }
}
