package com.example.tangping;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Job that opens MainActivity when no process of this package is in the foreground.
 */
public class MyJobService extends JobService {
    public static final String TAG = "MyJobService";
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob: ======");
        Context context = getApplicationContext();

        // 应用不在前台时启动主界面
            if (!isAppInForeground(this)) {
                Intent intent = new Intent(this, MainActivity.class);
                // Needed because the activity is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        return false; // 返回false表示您已完成任务
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // 返回false表示不需要重新安排任务
    }

    /**
     * Foreground means a running process named after this package with IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        String packageName = getApplicationContext().getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true; // 应用在前台
                }
            }
        }
        return false; // 应用不在前台
    }
}
