/*
 * Reports a completed lock-screen slide to the server and records it locally. onHandleIntent reads
 * the "type" and "price" extras, calls MentaApi when type is 0 and Right for any other type, and
 * handles the result in callbacks. On errcode 0 it may set the force-update flag, inserts a row
 * into slide_ab_log, and then posts an "addHistory" message to Flutter on the main thread. The
 * Menta path also enforces the daily slide cap and reports failed inserts or request errors
 * through SetLogApi. onCreate must run first, because both callbacks use the databaseHelper and
 * handler it creates.
 */
package com.example.tangping;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.tangping.channel.FlutterChannel;
import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MentaApi;
import com.example.tangping.request.MentaResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.Right;
import com.example.tangping.request.RightResponse;
import com.example.tangping.request.SetLogApi;
import com.example.tangping.request.SetLogResponse;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.VersionCompare;

import java.util.HashMap;
import java.util.Map;

public class LockScreenResultService extends IntentService {

    /**
     * Tag passed to SetLogApi, so server-side logs show which component failed.
     */
    private static final String TAG = "LOCKSCREENRESULTSERVICE";
    /**
     * Obtained from DatabaseHelper.getInstance with the per-user db name from CommonUtil and
     * version 2, so it is shared rather than opened per intent.
     */
    private DatabaseHelper databaseHelper;
    private Handler handler;

    public LockScreenResultService() {
        super("LockScreenResultService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String dbName = CommonUtil.getDbName(getApplicationContext());
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), dbName, 2);
        // Bound to the main looper so that callback code can hand Flutter channel calls to the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "type" extra defaults to 0, so such intents take the MentaApi path.
        int type = intent.getIntExtra("type", 0);
        String price = intent.getStringExtra("price");
        if (type == 0) {
            MentaApi mentaApi = new MentaApi("0", price, getApplicationContext());
            mentaApi.sendRequest(MentaResponse.class, new MyCallback<ApiResponse<MentaResponse>>() {
                @Override
                public void onSuccess(ApiResponse<MentaResponse> response) {
                    int errcode = response.getErrcode();
                    MentaResponse data = response.getData();
                    // errcode 4 sets the slide cap in three places: the in-memory SettingCode
                    // flag, a persisted "maxSlide" flag, and "<dbName>:nextSlideTime", which holds
                    // the tomorrow time derived from the server's now.
                    if (errcode == 4) {
                        SettingCode.maxSlide = true;
                        long tomorrowTime = CommonUtil.getTomorrowTime(response.getNow());
                        SharedPreferencesHelper.saveBoolean(getApplicationContext(), "maxSlide", true);
                        String db_name = CommonUtil.getDbName(getApplicationContext());
                        SharedPreferencesHelper.saveLong(getApplicationContext(), db_name + ":nextSlideTime", tomorrowTime);
                    }
                    if (errcode == 0) {
                        String user_count = CommonUtil.getConfig(getApplicationContext(), "user_count");
                        // Integer.parseInt throws if the stored config value is not a decimal
                        // integer, and that aborts the rest of this callback.
                        int countUserInt = Integer.parseInt(user_count);
                        String device_count = CommonUtil.getConfig(getApplicationContext(), "device_count");
                        int countDeviceInt = Integer.parseInt(device_count);

                        // The +1 counts the slide being reported, so the cap trips when it would
                        // exceed either limit. With device_count 5, countDevice 4 gives 5 > 5,
                        // which is false; countDevice 5 gives 6 > 5, which is true. Unlike errcode
                        // 4, processing continues and the slide is still recorded.
                        if (data.countDevice  + 1 > countDeviceInt || data.countUser + 1 > countUserInt) {
                            long tomorrowTime = CommonUtil.getTomorrowTime(response.getNow());
                            SettingCode.maxSlide = true;
                            SharedPreferencesHelper.saveBoolean(getApplicationContext(), "maxSlide", true);
                            String db_name = CommonUtil.getDbName(getApplicationContext());
                            SharedPreferencesHelper.saveLong(getApplicationContext(), db_name + ":nextSlideTime", tomorrowTime);
                        }

                        MentaResponse.Config config = data.config;

                        Map<String, Object> versionMap = VersionCompare.getVersion(LockScreenResultService.this);

                        String versionName = (String) versionMap.get("versionName");
                        // Only a result of -1 sets isForceUpdate; nothing in this class ever
                        // clears it.
                        int isOk = VersionCompare.compare(versionName, config.force_update_version);
                        if (isOk == -1) {
                            SettingCode.isForceUpdate = true;
                        }

                        Map<String, Object> map = new HashMap<>();
                        // create_time is in whole seconds: 12345678 ms / 1000 gives "12345".
                        String created_at = String.valueOf((CommonUtil.getCurrentTimeMillis())/1000);
                        // Every row written by this service uses type "99999".
                        map.put("type", "99999");
                        map.put("money", config.slide_ad_money);
                        map.put("create_time", created_at);

                        long newRowId = databaseHelper.insert(map, "slide_ab_log");
                        // A result of -1 is treated as a failed insert. The same field values are
                        // sent to the server as "type:…|money:…|create_time:…" text, the outcome
                        // is ignored, and Flutter is not notified.
                        if (newRowId == -1) {
                            String insertInfo = "type:99999" + "|" + "money:" + config.slide_ad_money.toString() + "|create_time:" + created_at;
                            SetLogApi setLogApi = new SetLogApi(TAG, insertInfo, "insertSqlliteFail", getApplicationContext(), "0", "");
                            setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                                @Override
                                public void onSuccess(ApiResponse<SetLogResponse> response) {

                                }
                                @Override
                                public void onError(String error) {

                                }
                            });
                        }else{

                            // Flutter platform channel calls must be made on the platform main
                            // thread, hence the post. Flutter is told to refresh history only
                            // after the row exists.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FlutterChannel.instance("my_channel_id", "tangping_plugin").sendMessage("addHistory", "");
                                }
                            });
                        }

                    }

                }


                // Request failures are only reported through SetLogApi; nothing is retried or
                // stored locally.
                @Override
                public void onError(String error)
                {
                    String insertInfo = "error:" + error;
                    SetLogApi setLogApi = new SetLogApi(TAG, insertInfo, "onError", getApplicationContext(), "0", "");
                    setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                        @Override
                        public void onSuccess(ApiResponse<SetLogResponse> response) {

                        }

                        @Override
                        public void onError(String error) {

                        }
                });
            }});
        }else{
            // The Right path repeats the force-update check and the insert but has no slide-cap
            // check. It ignores the insert result, so "addHistory" is sent even if the row was not
            // written.
            Right right = new Right("0", price, getApplicationContext());
            right.sendRequest(RightResponse.class, new MyCallback<ApiResponse<RightResponse>>() {
                @Override
                public void onSuccess(ApiResponse<RightResponse> response) {
                    Log.d(TAG, "onSuccess: "+response);
                    int errcode = response.getErrcode();
                    RightResponse data = response.getData();
                    if (errcode == 0) {
                        RightResponse.Config config = data.config;
                        Map<String, Object> versionMap = VersionCompare.getVersion(LockScreenResultService.this);
                        String versionName = (String) versionMap.get("versionName");
                        int isOk = VersionCompare.compare(versionName, config.force_update_version);
                        if (isOk == -1) {
                            SettingCode.isForceUpdate = true;
                        }
                        Map<String, Object> map = new HashMap<>();
                        String created_at = String.valueOf((CommonUtil.getCurrentTimeMillis())/1000);
                        map.put("type", "99999");
                        map.put("money", config.slide_ad_money);
                        map.put("create_time", created_at);
                        databaseHelper.insert(map, "slide_ab_log");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FlutterChannel.instance("my_channel_id", "tangping_plugin").sendMessage("addHistory", "");
                            }
                        });
                    }

                }

                // Errors on this path are dropped without logging.
                @Override
                public void onError(String error) {

                }
            });

        }

    }


}
