/*
 * Shows a full-screen system overlay above this activity and fills it with one of three contents:
 * a static image when a slide limit is reached, a static force-update image that accepts swipes,
 * or a splash ad loaded through the mediation wrapper. Before asking for an ad it checks two waits
 * stored as epoch seconds in shared preferences: a cooldown since the last shown ad and a back-off
 * since the last render failure. If either is still running it shows a toast and finishes. The ad
 * listener records the show time and eCPM, and on click or close starts a result service once.
 * onDestroy removes the overlay if it is still attached, so each finish also clears it.
 */
package com.example.tangping;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;
import com.example.tangping.channel.FlutterChannel;
import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.SetLogApi;
import com.example.tangping.request.SetLogResponse;
import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.DatabaseHelper;
import com.example.tangping.util.LogUtil;
import com.example.tangping.util.MediationSplash;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.UIUtils;

import io.flutter.embedding.android.FlutterActivity;

public class LockScreenActivity extends AppCompatActivity{
    private static final String TAG = "LOCKSCREENACTIVITY";
    /**
     * Static, so its value outlives an instance; it guards mentaRequest so the result service
     * starts at most once per activity instance.
     */
    private static boolean lock = false;
    private static String requestId = "";
    private FrameLayout adContainer;
    private View lockScreenView;
    private WindowManager windowManager;
    private ImageView imageView;
    private WindowManager.LayoutParams layoutParams;
    private GestureDetector gestureDetector;
    /**
     * These two flags are written by slideEvent and read by onFling; only the force-update branch
     * sets them, so other overlays ignore swipes.
     */
    private boolean slideHorizontal = false;
    private boolean slideVertical = false;

    private DatabaseHelper databaseHelper ;
    private MediationSplash mediationSplash;
    /**
     * eCPM string of the shown ad; it stays "0" until onSplashAdShow replaces it and is passed to
     * the result service.
     */
    private String price = "0";
    private Thread thread ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dbName = CommonUtil.getDbName(getApplicationContext());
        // Reset here because the static flag still holds true from a previous instance that
        // already reported.
        lock = false;
        databaseHelper = DatabaseHelper.getInstance(LockScreenActivity.this,dbName,2);
        // 执行初始化操作
        mediationSplash = MediationSplash.getInstance(this);
        showLockScreenFloatingView();
    }
    // 关闭悬浮窗
    void cancelFloatingWindow(){
            // removeView throws for a view that is not attached, so the parent check turns
            // repeated calls, such as a close callback followed by onDestroy, into no-ops.
            if (lockScreenView != null && lockScreenView.getParent() != null) {
                windowManager.removeView(lockScreenView);
            }
    }

    // 强制关闭
    void forceFinish(){
        // Keeps the max-slide image on screen for half a second before finishing; onDestroy then
        // takes the overlay down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }
    // 滑动监听
    void slideEvent(boolean slideVertical , boolean slideHorizontal){
        this.slideVertical = slideVertical ;
        this.slideHorizontal = slideHorizontal;
        // A new detector is built on each call; the listener keeps this activity as context so it
        // can launch the Flutter screen.
        gestureDetector = new GestureDetector(this, new MyGestureListener(this));
        lockScreenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true claims the touch sequence, so the detector receives every event
                // through to the fling.
                return true;
            }
        });
    }
    // 加载窗口
    void loadWindow(){
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY needs the overlay permission; FLAG_NOT_FOCUSABLE keeps key
        // events going to the activity window, so onKeyDown and onBackPressed here still receive
        // them.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because it is attached to the WindowManager directly. Each
        // call replaces the field with a new view, which is why any attached old view must be
        // removed before this runs.
        lockScreenView = inflater.inflate(R.layout.lock_screen_layout, null);

    }

    // 获取可悬浮的窗口
    void showLockScreenFloatingView() {
        // 先把近期启动过的弹窗隐藏
        cancelFloatingWindow();
        // Seconds since epoch; ad_time and fail_ad_time are stored in the same unit, so the
        // differences below are in seconds.
        long nowTime = CommonUtil.getCurrentTimeMillis()/1000;
        // When maxSlide is true, no ad is requested; the overlay only shows a static image and
        // closes itself after the delay.
        if(CommonUtil.maxSlide(getApplicationContext(),nowTime)){
            // 加载页面
            loadWindow();
            adContainer = lockScreenView.findViewById(R.id.ad_container);
            adContainer.setBackgroundResource(R.drawable.max_slide);
            windowManager.addView(lockScreenView, layoutParams);
            forceFinish();
        }else if(SettingCode.isForceUpdate){
            // 弹出一个窗口强制要求升级
            loadWindow();
            // Both directions are enabled: a right swipe opens the Flutter settings route and an
            // up swipe finishes. There is no timed finish, so this overlay stays until a swipe.
            slideEvent(true,true);
            adContainer = lockScreenView.findViewById(R.id.ad_container);
            adContainer.setBackgroundResource(R.drawable.force_update);
            windowManager.addView(lockScreenView, layoutParams);
        }else{
            // With no stored value the default 0 makes nowTime minus adTime very large, so the
            // cooldown passes on first use.
            Long adTime = SharedPreferencesHelper.getLong(getApplicationContext(),"ad_time",0);
            // parseInt throws NumberFormatException if the config value is not an integer string.
            int nextSlideTime = Integer.parseInt(CommonUtil.getConfig(getApplicationContext(),"next_slide_time"));
            int curLimit = CommonUtil.getCurLimitTime(getApplicationContext());
            // A value of 99999 from getCurLimitTime ends the flow with a toast instead of any time
            // check.
            if(curLimit == 99999){
                // 可能今日限制时间结束，弹出提示
                Toast.makeText(this, "今天没有适合您的广告,明天再来", Toast.LENGTH_SHORT).show();
                finish();
                return ;
            }
            // Minutes to seconds, e.g. 5 becomes 300, matching the seconds in nowTime.
            curLimit = curLimit * 60 ;
            // Example: nextSlideTime 60 and ad_time 20 seconds ago gives 20 < 60, so the toast (if
            // show_ad_time is "1") reports 40 seconds left.
            if(nowTime-adTime < nextSlideTime){
               // 限时滑动，
               if(CommonUtil.getConfig(this,"show_ad_time").equals("1")){
                   Toast.makeText(this, "广告冷却剩余" + (nextSlideTime-(nowTime-adTime))+"秒", Toast.LENGTH_SHORT).show();
               }
               finish();
               return ;
            }
            long failAdTime = SharedPreferencesHelper.getLong(getApplicationContext(),"fail_ad_time",0);
            // Example: curLimit 300 and a failure 100 seconds ago gives 100 < 300, so the toast
            // reports 200 seconds left.
            if(nowTime-failAdTime < curLimit){
                Toast.makeText(this, "距下次请求广告还有"+(curLimit-(nowTime-failAdTime))+"秒", Toast.LENGTH_SHORT).show();
                finish();
                return ;
            }

            //  请求广告
            mediationSplash.loadAndShowSplashAd(new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                    Log.d(TAG, "splash render success");
                    // The overlay is built only after rendering succeeds, so a failed request
                    // never shows a window.
                    loadWindow();
                    adContainer  = lockScreenView.findViewById(R.id.ad_container);
                    adContainer.removeAllViews();
                    mediationSplash.setCSJSplashAd(csjSplashAd);
                    // 设置一个开屏广告交互监听器
                    csjSplashAd.setSplashAdListener(new McsjSplashInteractionListener());
                    // 获取开屏广告View
                    View view = csjSplashAd.getSplashView();
                    // 注意开发者可自行处理view被添加过情况
                    UIUtils.removeFromParent(view);
                    // The logged text always names both causes, whichever check actually failed.
                    if (view == null || adContainer == null || isFinishing()) {
                        String viewStr = "viewStr:view == null";
                        String lockScreenActivityStr = "lockScreenActivityStr:LockScreenActivity is Finishing";
                        // The last two arguments take the price and SDK name positions used in
                        // logEcpmInfo, here zero and empty.
                        SetLogApi setLogApi = new SetLogApi(TAG, viewStr+"|"+lockScreenActivityStr,"onSplashRenderSuceess",getApplicationContext(),"0","");
                        setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                            @Override
                            public void onError(String error) {

                            }

                            @Override
                            public void onSuccess(ApiResponse<SetLogResponse> response) {

                            }
                        });
                        cancelFloatingWindow();
                        finish();
                        return;
                    }
                    // 把开屏广告View添加到一个ViewGroup中
                    // 把包含开屏广告View的ViewGroup显示到用户界面
                    adContainer.addView(view);
                    // Added only after the ad view is inside the container, so the overlay never
                    // appears empty.
                    windowManager.addView(lockScreenView,layoutParams);

                }

                @Override
                public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                    Log.d(TAG, "splash load success");
                }

                @Override
                public void onSplashLoadFail(CSJAdError csjAdError) {
                    // Unlike a render failure, a load failure does not stamp fail_ad_time, so the
                    // next attempt is not held back.
                    Log.d(TAG, "splash load fail, errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
                    String dataJson = "errCode:"+csjAdError.getCode()+"|errMsg:"+csjAdError.getMsg();
                    SetLogApi setLogApi = new SetLogApi(TAG,dataJson,"onSplashLoadFail",getApplicationContext(),"0","");
                    setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                        @Override
                        public void onError(String error) {

                        }

                        @Override
                        public void onSuccess(ApiResponse<SetLogResponse> response) {

                        }
                    });

                    cancelFloatingWindow();
                    finish();
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                    Log.d(TAG, "splash render fail, errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
                    String dataJson = "errorCode:"+csjAdError.getCode()+"|errMsg:"+csjAdError.getMsg();
                    SetLogApi setLogApi = new SetLogApi(TAG,dataJson,"onSplashRenderFail",getApplicationContext(),"0","");
                    setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
                        @Override
                        public void onError(String error) {

                        }
                        @Override
                        public void onSuccess(ApiResponse<SetLogResponse> response) {

                        }
                    });
                    // setCurLimit returns minutes shown in the toast. Stamping fail_ad_time now
                    // starts the back-off checked on the next launch against getCurLimitTime times
                    // 60.
                    int blockIntervalMin = CommonUtil.setCurLimit(getApplicationContext());
                    SharedPreferencesHelper.saveLong(getApplicationContext(),"fail_ad_time",CommonUtil.getCurrentTimeMillis()/1000);
                    if(blockIntervalMin > 0){
                        Toast.makeText(LockScreenActivity.this, "暂无匹配您的广告,"+blockIntervalMin+"分钟后再试", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(LockScreenActivity.this, "暂无匹配您的广告", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });

        }
    }

    // 开屏广告交互监听
    public class McsjSplashInteractionListener implements CSJSplashAd.SplashAdListener {
        // 广告展示的时候调用

        @Override
        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
            // Saving ad_time starts the cooldown that the next launch compares against
            // next_slide_time.
            Log.d(TAG, "splash show");
            // 开始计时
            CommonUtil.setLimitInit(getApplicationContext());
            SharedPreferencesHelper.saveLong(getApplicationContext(),"ad_time",CommonUtil.getCurrentTimeMillis()/1000);
            MediationSplashManager splashManager = csjSplashAd.getMediationManager();
            // A null or empty eCPM is normalized to "0", so the result service always receives a
            // price string.
            if (splashManager != null && splashManager.getShowEcpm() != null) {
                MediationAdEcpmInfo ecpmInfo = splashManager.getShowEcpm();
                price = ecpmInfo.getEcpm();
                if(price == null || price.isEmpty()){
                    price = "0";
                }
                logEcpmInfo(ecpmInfo);
            }

        }

        // 广告被点击时调用，上报点击并关闭页面
        @Override
        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
            Log.d(TAG, "onSplashAdClick: ");
            // Click reports type 1 and close reports type 0; the static lock lets only whichever
            // comes first reach the service.
            mentaRequest(1);
            finish();
        }

        // 广告关闭时调用，移除悬浮窗并上报结果
        @Override
        public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
            Log.d(TAG, "onSplashAdClose: ");
            // Safe to dereference here in practice because show only follows a render that filled
            // adContainer.
            adContainer.removeAllViews();
            cancelFloatingWindow();
            mentaRequest(0);
            finish();
        }
    }

    private void logEcpmInfo(MediationAdEcpmInfo ecpmInfo) {
        String ecpmInfoString = "EcpmInfo:"+"SdkName:" + ecpmInfo.getSdkName() + "|SlotId:" + ecpmInfo.getSlotId() + "|Ecpm:" + ecpmInfo.getEcpm() +
                    "|ReqBiddingType:" + ecpmInfo.getReqBiddingType() + "|ErrorMsg:" + ecpmInfo.getErrorMsg()+
                    "RequestId:" + ecpmInfo.getRequestId() + "RitType:" + ecpmInfo.getRitType() + "|AbTestId:" + ecpmInfo.getAbTestId() +
                    "ScenarioId:" + ecpmInfo.getScenarioId() + "|SegmentId:" + ecpmInfo.getSegmentId() + "|Channel:" + ecpmInfo.getChannel() +
                    "|SubChannel" + ecpmInfo.getSubChannel() + "|customData:" + ecpmInfo.getCustomData();
        // Null eCPM and SDK name fall back to "0" and empty for the request fields, while dataJson
        // below still concatenates the raw values.
        String priceStr = ecpmInfo.getEcpm() !=null ? ecpmInfo.getEcpm():"0";
        String sdkName = ecpmInfo.getSdkName() !=null ? ecpmInfo.getSdkName():"";
        String dataJson = "ecpm:"+ecpmInfo.getEcpm()+"sdkName:"+ecpmInfo.getSdkName()+"slotId:"+ecpmInfo.getSlotId();
        // Arguments are tag, data text, calling method name, context, price and SDK name; both
        // callbacks ignore the outcome.
        SetLogApi setLogApi = new SetLogApi(TAG,dataJson,"logEcpmInfo",getApplicationContext(),priceStr,sdkName);
        setLogApi.sendRequest(SetLogResponse.class, new MyCallback<ApiResponse<SetLogResponse>>() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(ApiResponse<SetLogResponse> response) {

            }
        });
    }

    /**
     * Starts LockScreenResultService with the report type and the stored price, at most once while
     * lock is true.
     */
    private void mentaRequest(int type){
        if(lock){
            return ;
        }

        lock = true;
        Intent serviceIntent = new Intent(this, LockScreenResultService.class);
        serviceIntent.putExtra("type",type);
        serviceIntent.putExtra("price",price);
        startService(serviceIntent);

    }

    // 滑动手势监听
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final Context mContext;
        /**
         * Distance is in pixels and velocity in pixels per second, both as reported by
         * GestureDetector.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        public MyGestureListener(Context context) {
            mContext = context;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            try {
                // 检查左右滑动
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(diffX) > Math.abs(diffY) && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && slideHorizontal) {
                    if (diffX > 0) {
                        Log.d(TAG, "onFling: =====");
                        // withCachedEngine needs a Flutter engine already cached under this id;
                        // the flags reuse an existing Flutter activity instead of stacking a new
                        // one.
                        Intent mIntent = FlutterActivity.withCachedEngine("my_channel_id").build(mContext);
                        mContext.startActivity(mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        // Sent after starting the activity so the Flutter side switches to its
                        // settings route.
                        FlutterChannel.instance("my_channel_id","tangping_plugin").sendMessage("setInitRoute", "/setting");
                        finish();
                    }
                    // A left swipe also returns true, consuming it with no action.
                    return true;
                }
                // 检查上下滑动
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(diffY) > Math.abs(diffX) && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD && slideVertical) {
                    // 向上滑动时关闭
                    if (!(diffY > 0)) {
                        finish();
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any exception from the checks or the launch is written to the external log file,
                // and the fling counts as unhandled.
                LogUtil.logToExternalFile(LockScreenActivity.this,e.getMessage());
                e.printStackTrace();
            }

            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the Home key whenever it is delivered to this activity.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // 拦截Home键
            return true;
        }
        // 其他按键不拦截，调用super方法处理
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        // The overlay is removed before super.onDestroy because it was inflated with this activity
        // as context; the ad wrapper is then destroyed.
        cancelFloatingWindow();
        mediationSplash.destroy();
        super.onDestroy();
        finish();
    }

    /**
     * Left empty so the back key never closes the activity; only ad close, click, a swipe or the
     * timed finish end it.
     */
    @Override
    public void onBackPressed() {

    }
}
