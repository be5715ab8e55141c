/*
 * Shows one rewarded video ad and, once the user has earned the reward, reports it to the server
 * and records it locally. onCreate first checks a cool-down: it reads the current limit in minutes
 * and the stored time of the last failed load, and closes at once if too little time has passed.
 * Otherwise loadRewardVideoAd builds the slot and calls initListeners; the load listener shows the
 * ad only when it is cached, and the interaction listener records the shown eCPM in price and sets
 * giveUserReward. All reward handling runs in onDestroy, so it happens only after one of the
 * finish() calls. All stored timestamps are in seconds.
 */
package com.example.tangping;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.example.tangping.channel.FlutterChannel;
import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.SetLogApi;
import com.example.tangping.request.SetLogResponse;
import com.example.tangping.request.SignApi;
import com.example.tangping.request.SignInResponse;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.TTAdManagerHolder;

import java.util.HashMap;
import java.util.Map;

public class MediationRewardActivity extends Activity{

    private static final String TAG = "MEDIATIONREWARDACTIVITY";
    private static final String TAG_EXCEPTION = "EXCEPTION";

    private TTAdNative.RewardVideoAdListener mRewardVideoListener;
    private TTRewardVideoAd.RewardAdInteractionListener mRewardVideoAdInteractionListener;

    private static final String CODEID = "102541148";

    private TTRewardVideoAd mTTRewardVideoAd;
    /**
     * Static, so the value survives across instances of this activity in the same process; set
     * only by a valid onRewardArrived.
     */
    private static boolean finish = false;
    /**
     * Read only in onDestroy; either a completed video or a valid reward sets it.
     */
    private boolean giveUserReward = false;
    /**
     * Static and overwritten by each onCreate from the "price" intent extra; used only in the log
     * text written when the local insert fails.
     */
    private static String money = "";
    /**
     * Bound to the main looper so the Flutter message is posted on the UI thread, whichever thread
     * the sign callback runs on.
     */
    private Handler handler;
    /**
     * eCPM of the shown ad as a string; it stays "0" when no mediation manager or eCPM is
     * available, and onDestroy sends it with the sign request.
     */
    private String price = "0";

    public String mMediaId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before either early return, so it is set even when no ad is requested.
        money = this.getIntent().getStringExtra("price");
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        // Android requires requestWindowFeature before setContentView; the reverse order throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mediation_activity_reward);
        handler = new Handler(Looper.getMainLooper());

        // 从广告配置中获取广告限制时间，并与广告请求失败时间戳进行比较，确认是否到达请求广告的时机
        int limitRewardTime = CommonUtil.getCurLimitRewardTime(getApplicationContext());
        // 没有适合广告，直接返回
        if (limitRewardTime == 99999) {
            Toast.makeText(this, "今天没有适合您的广告,明天再来", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // With no stored failure the default 0 makes the elapsed time huge, so the check below
        // passes.
        Long failRewardAdTime = SharedPreferencesHelper.getLong(getApplicationContext(), "fail_reward_ad_time", 0L);
        Long nowTime = CommonUtil.getCurrentTimeMillis()/1000;
        // Example: limit 5 minutes and last failure 120 s ago gives 120 < 300, so the toast
        // reports 180 seconds left and the activity closes without a request.
        if ((nowTime-failRewardAdTime) < (limitRewardTime*60)) {
            Toast.makeText(this, "距下次请求广告还有" + ((limitRewardTime*60) - (nowTime-failRewardAdTime)) + "秒", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Only exceptions thrown while building the slot or starting the load are caught here; a
        // load that fails later reports through the listener's onError.
        try {
            loadRewardVideoAd();
        } catch (Exception e) {
            // Fire-and-forget report with empty callbacks; the user still sees the generic toast
            // and the screen closes.
            new SetLogApi(TAG_EXCEPTION,"exception:"+e.getMessage(),"onCreate",getApplicationContext(),"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                @Override
                public void onSuccess(ApiResponse<SetLogResponse> response) {

                }

                @Override
                public void onError(String errorMessage) {

                }
            });
            Toast.makeText(this, "暂无匹配的广告", Toast.LENGTH_SHORT).show();
            finish();
        }

    }


    private void loadRewardVideoAd() {
        // The code id comes from the "ad_space1" config entry, in vertical orientation.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(CommonUtil.getConfig(getApplicationContext(), "ad_space1"))
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(this);
        Log.d(TAG, "loadRewardVideoAd: ");
        // Must run before the load call, because mRewardVideoListener is assigned inside
        // initListeners and is passed to loadRewardVideoAd.
        initListeners();
        ttAdNative.loadRewardVideoAd(adSlot, mRewardVideoListener);
    }

    /**
     * 广告加载与播放事件监听器
     */
    private void initListeners() {
        mRewardVideoListener = new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String s) {
                Log.d(TAG, "onError: " + code+ ":" + s);
                // The server log gets only the message; the numeric code goes to logcat.
                new SetLogApi(TAG,s,"onError",getApplicationContext(),"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                    @Override
                    public void onSuccess(ApiResponse<SetLogResponse> response) {

                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });

                // 对广告失败时间戳进行设置，setCurLimitRewardTime方法内部处理时间间隔逻辑，返回当前离下次请求广告的时间
                int limitRewardTime = CommonUtil.setCurLimitRewardTime(getApplicationContext());
                // Saved after the limit is updated; onCreate compares this seconds value against
                // the limit on the next launch.
                SharedPreferencesHelper.saveLong(getApplicationContext(), "fail_reward_ad_time", CommonUtil.getCurrentTimeMillis()/1000);
                // A limit of zero or less gives the generic message with no wait time.
                if (limitRewardTime > 0) {
                    Toast.makeText(MediationRewardActivity.this, "暂无匹配您的广告," + limitRewardTime + "分钟后再试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MediationRewardActivity.this, "暂无匹配您的广告", Toast.LENGTH_SHORT).show();
                }

                finish();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // 激励视频广告加载成功
                // Only stores the ad. Showing waits for onRewardVideoCached(ad).
                mTTRewardVideoAd = ad;
            }

            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                // Stores the cached ad again before showing, so showRewardVideoAd uses the cached
                // instance.
                mTTRewardVideoAd = ttRewardVideoAd;
                showRewardVideoAd();
            }
        };

        mRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "onAdShow: ");
                // Runs on every show, before and independent of whether an eCPM can be read.
                CommonUtil.setRewardLimitInit(getApplicationContext());
                MediationBaseManager manager = mTTRewardVideoAd.getMediationManager();
                if (manager != null) {
                    if (manager.getShowEcpm() != null) {
                        MediationAdEcpmInfo ecpmInfo = manager.getShowEcpm();
                        price = ecpmInfo.getEcpm();
                        // An empty or missing eCPM falls back to "0" so the sign request never
                        // carries null.
                        if(price == null || price.isEmpty()) price = "0";
                        logEcpmInfo(ecpmInfo);
                    }
                }
            }
            @Override
            public void onAdVideoBarClick() {
                Log.d(TAG, "onAdVideoBarClick: ");
            }

            @Override
            public void onAdClose() {
                Log.d(TAG, "onAdClose: ");
                // Finishing starts onDestroy, where the reward is processed if one was earned.
                finish();
            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "onVideoComplete: ");
                // A completed video alone is enough to grant the reward in onDestroy, without
                // waiting for onRewardArrived.
                giveUserReward = true;
            }

            @Override
            public void onVideoError() {
                Toast.makeText(MediationRewardActivity.this, "onVideoError", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onVideoError: ");
                // Closes the screen; giveUserReward keeps whatever value it had, so a reward
                // already earned is still sent.
                finish();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,int errorCode, String errorMsg) {
                Log.d(TAG, "onRewardVerify: ");
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                Log.d(TAG, "onRewardArrived: ");
                // An invalid reward changes nothing, so the outcome depends on whether
                // onVideoComplete fired.
                if (isRewardValid) {
                    finish = true;
                    giveUserReward = true;
                }
            }

            @Override
            public void onSkippedVideo() {
                Log.d(TAG, "onSkippedVideo: ");
            }

        };
    }

    private void showRewardVideoAd() {
        // Without a loaded ad the call returns with only a log line and the screen stays open.
        if (mTTRewardVideoAd == null) {
            Log.i(TAG, "showRewardVideoAd: ");
            return;
        }
        // The listener is attached before show so onAdShow and the reward events reach this
        // activity.
        mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
        mTTRewardVideoAd.showRewardVideoAd(this);
    }

    /**
     * Back presses are ignored; the screen closes only through the finish() calls in this class.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sign request outlives the activity, so its callbacks use the application context
        // where they can.
        if (giveUserReward) {
            // 记录广告奖励时间
            SharedPreferencesHelper.saveLong(getApplicationContext(), "ad_reward_time", CommonUtil.getCurrentTimeMillis()/1000);
            new SignApi("99999", this.price, getApplicationContext()).sendRequest(SignInResponse.class, new MyCallback<ApiResponse<SignInResponse>>() {
                @Override
                public void onSuccess(ApiResponse<SignInResponse> response) {
                    // Only errcode 0 writes the local row and updates the stored counters; any
                    // other code just shows the server message.
                    if(response.getErrcode() == 0){
                        String dbName = CommonUtil.getDbName(getApplicationContext());
                        DatabaseHelper db = DatabaseHelper.getInstance(MediationRewardActivity.this, dbName, 2);
                        SignInResponse data = response.getData();
                        Map<String, Object> user = new HashMap<>();
                        String now = Long.toString(CommonUtil.getCurrentTimeMillis()/1000);
                        user.put("type","99998");
                        user.put("money",data.addMoney);
                        user.put("create_time",now);
                        user.put("sort",data.user.size_sign);
                        // The row goes into the "slide_ab_log" table with the amount returned by
                        // the server.
                        long newRowId = db.insert(user,"slide_ab_log");
                        // Next allowed time is derived from the server's clock, not the device
                        // clock.
                        long tomorrowTime = CommonUtil.getTomorrowTime(response.getNow());
                        String configKey = dbName + ":slide";
                        String nextKey = dbName + ":slide_time";
                        SignInResponse.User userRes = response.getData().getUser();
                        // parseInt throws if size_sign is not a decimal integer; the row above is
                        // already written by then.
                        SharedPreferencesHelper.saveInt(getApplicationContext(), configKey, Integer.parseInt(userRes.size_sign));
                        SharedPreferencesHelper.saveLong(getApplicationContext(), nextKey, tomorrowTime);

                        // insert returns -1 on failure; the row contents are then logged to the
                        // server and the Flutter side is not told.
                        if(newRowId == -1){ // 写入失败
                            String content = "type:"+"99998"+"|money:"+money.toString()+"|create_time:"+now;
                            new SetLogApi("MEDIATIONREWARDACTIVITY", content,"insertSqlliteFail",getApplicationContext(),"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                                @Override
                                public void onSuccess(ApiResponse<SetLogResponse> response) {

                                }

                                @Override
                                public void onError(String errorMessage) {

                                }
                            });
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FlutterChannel.instance("my_channel_id", "tangping_plugin").sendMessage("addSignIn","1");
                                    // Clears the flag after the Flutter side has been told of the
                                    // new sign-in.
                                    giveUserReward = false;
                                    if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
                                        mTTRewardVideoAd.getMediationManager().destroy();
                                    }
                                }
                            });
                        }
                    }else{
                        // Uses the application context because the activity is already destroyed.
                        Toast.makeText(getApplication(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onError(String errorMessage) {
                    new SetLogApi(TAG, "error:"+errorMessage,"onError",getApplicationContext(),"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                        @Override
                        public void onSuccess(ApiResponse<SetLogResponse> response) {

                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    });
                    // The destroyed activity cannot host the toast, so it is shown on whichever
                    // activity the application reports as current.
                    Toast.makeText(((MyCustomeApplication) getApplication()).getCurrentActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Runs whether or not a reward was earned, releasing the mediation resources of any loaded
        // ad.
        if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
            mTTRewardVideoAd.getMediationManager().destroy();
        }
    }

    private void logEcpmInfo(MediationAdEcpmInfo ecpmInfo) {
        // Null-safe copies are passed as separate fields; the content string below uses the raw
        // getters, so a missing value appears there as "null".
        String ecpm = ecpmInfo.getEcpm() != null ? ecpmInfo.getEcpm() : "";
        String sdkName = ecpmInfo.getSdkName() != null ? ecpmInfo.getSdkName() : "";
        String content = "ecpm:"+ecpmInfo.getEcpm()+"|sdkName:"+ecpmInfo.getSdkName()+"|slotId:"+ecpmInfo.getSlotId();
        new SetLogApi(TAG,content,"logEcpmInfo",getApplicationContext(),ecpm,sdkName).sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
            @Override
            public void onSuccess(ApiResponse<SetLogResponse> response) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }


}
