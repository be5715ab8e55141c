package com.example.tangping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.SetLogApi;
import com.example.tangping.request.SetLogResponse;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.SharedPreferencesHelper;

/**
 * Requests a full-screen video ad on construction and shows it once its video is cached. After
 * each close it reloads until count reaches interstitial_count. Load errors and eCPM info are
 * reported through SetLogApi.
 */
public class InterstitialFull {
    private static final String TAG = "InterstitialFull";
    private static final String TAG_EXCEPTION = "EXCEPTION";
    /**
     * Static, so one flag is shared by every instance in the process.
     */
    private static boolean lock = false;
    private int count = 0;
    private int interstitialCount = 0;//允许重复的次数
    private TTFullScreenVideoAd mTTFullScreenVideoAd; // 全屏视频广告的实体

    private Context context;

    public InterstitialFull(Context context, String which) {
        this.context = context;
        String interstitialCountStr = CommonUtil.getConfig(context,"interstitial_count");
        // Must parse as an int. This runs outside the try, so a bad value throws from the
        // constructor and no ad is requested.
        interstitialCount = Integer.parseInt(interstitialCountStr);

        try {
            // 调用全屏广告加载方法
            loadInterstitialFullAd(context);
        }catch (Exception e){
            String message = "exception:" + e.getMessage();
            new SetLogApi(TAG_EXCEPTION, message, "Interstitial",context,"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                @Override
                public void onSuccess(ApiResponse<SetLogResponse> response) {

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    private void mentaRequest(int type) {
        if (lock) {
            return; // 如果当前正在执行，则直接返回，不执行函数体内的代码
        }

        lock = true; // 设置锁为true，表示正在执行
        // Stored in seconds, e.g. 1700000000123 ms is saved as 1700000000.
        long time = CommonUtil.getCurrentTimeMillis() / 1000;
        SharedPreferencesHelper.saveLong(context, "ad_time", time);

        Intent intent = new Intent(context, LockScreenResultService.class);
        intent.putExtra("type", type);
        context.startService(intent);

    }

    private TTAdNative.FullScreenVideoAdListener mFullScreenVideoListener;
    private void loadInterstitialFullAd(Context context) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(CommonUtil.getConfig(context.getApplicationContext(),"ad_space2"))
                .setOrientation(TTAdConstant.VERTICAL)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        // 静音
                        .setMuted(true)
                        .setVolume(0.f)
                        .setBidNotify(true)
                        .build()).build(); //视频的方向:1为竖版
        // 创建TTAdNative对象,用于调用广告请求接口
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(context);

        // Must run before the request, which passes mFullScreenVideoListener. Each reload replaces
        // both listeners.
        initListeners(context);
        //请求广告，调用全屏视频广告异步请求接口
        ttAdNative.loadFullScreenVideoAd(adSlot, mFullScreenVideoListener);
    }

    private void showInterstitialFullAd(Context context) {
        if (mTTFullScreenVideoAd == null) return;
        // Counts show attempts, before the ad appears. onAdClose compares it with
        // interstitialCount.
        count += 1;

        mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);

        // The context must be an Activity or this cast throws ClassCastException.
        mTTFullScreenVideoAd.showFullScreenVideoAd((Activity) context);
    }

    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener;

    private void initListeners(Context context) {
        mFullScreenVideoListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "onError: " + message);
                new SetLogApi(TAG, "onError:" + message, "onError",context,"0","").sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                    @Override
                    public void onSuccess(ApiResponse<SetLogResponse> response) {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Only stores the ad. Showing waits for onFullScreenVideoCached(ad).
                mTTFullScreenVideoAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                //成功请求到广告数据后立即展示
                mTTFullScreenVideoAd = ad;
                showInterstitialFullAd(context);
            }
        };
        /**
         * 全屏视频广告的交互，播放，关闭，点击事件回调接口
         */
        mFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {

                // Set before showing, so this is the ad now on screen.
                MediationBaseManager mediationManager = mTTFullScreenVideoAd.getMediationManager();
                if (mediationManager != null) {
                    //聚合广告类型，这里可以获取聚合广告的媒介id，哪家sdk的广告
                    MediationAdEcpmInfo adEcpmInfo = mediationManager.getShowEcpm();
                    if (adEcpmInfo != null) {
                        logEcpmInfo(adEcpmInfo);
                    }
                }


                Log.d(TAG, "onAdShow: ");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.d(TAG, "onAdVideoBarClick: ");
            }

            @Override
            public void onAdClose() {
                // With interstitial_count 3, closes after shows 1 and 2 reload, and the close
                // after show 3 only destroys. With 0 or less, the first close only destroys.
                if (count >= interstitialCount) {
                    if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                        mTTFullScreenVideoAd.getMediationManager().destroy();
                    }

                } else {
                    // 先销毁再加载
                    if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                        mTTFullScreenVideoAd.getMediationManager().destroy();
                    }
                    loadInterstitialFullAd(InterstitialFull.this.context);
                }
                Log.d(TAG, "onAdClose: ");

            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "onVideoComplete: ");
            }

            @Override
            public void onSkippedVideo() {
                Log.d(TAG, "onSkippedVideo: ");
            }
        };

    }

    public void logEcpmInfo(MediationAdEcpmInfo adEcpmInfo) {
        String message = "EcpmInfo:SdkName:" + adEcpmInfo.getSdkName()
                + "|slotId:" + adEcpmInfo.getSlotId()
                + "|Ecpm:" + adEcpmInfo.getEcpm()
                + "|ReqBinddingType" + adEcpmInfo.getReqBiddingType()
                + "|ErrorMsg:" + adEcpmInfo.getErrorMsg() + "|RequestId:" + adEcpmInfo.getRequestId()
                + "|RitType:" + adEcpmInfo.getRitType()
                + "|AbTestId:" + adEcpmInfo.getAbTestId()
                + "|ScenarioId:" + adEcpmInfo.getScenarioId()
                + "|SegmentId:" + adEcpmInfo.getSegmentId()
                + "|Channel:" + adEcpmInfo.getChannel()
                + "|SubChannel" + adEcpmInfo.getSubChannel()
                + "|customData" + adEcpmInfo.getCustomData();


        // Defaults keep null out of these arguments: "0" for eCPM and "" for the SDK name. The
        // message above still holds the raw values, "null" included.
        String ecpm = "0";
        String sdkName = "";
        if (adEcpmInfo.getEcpm() != null) {
            ecpm = adEcpmInfo.getEcpm();
        }
        if (adEcpmInfo.getSdkName() != null) {
            sdkName = adEcpmInfo.getSdkName();
        }

        new SetLogApi(TAG, message, "logEcpmInfo",context,ecpm,sdkName).sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
            @Override
            public void onSuccess(ApiResponse<SetLogResponse> response) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

}
