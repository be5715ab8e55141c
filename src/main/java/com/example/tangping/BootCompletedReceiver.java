package com.example.tangping;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.example.tangping.util.LogUtil;

import java.util.List;

/**
 * Relaunches MainActivity after device boot unless this package's process is already in the
 * foreground. Every broadcast is logged to the external file before the action is checked.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logToExternalFile(context, "BootCompletedReceiver=====");
        // A null intent or any other action is only logged.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // 处理开机启动完成事件
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 及以上版本
                try {
                    // Exceptions from reloadApp are written to the log file instead of escaping
                    // onReceive.
                    reloadApp(context);
                } catch (Exception E) {
                    LogUtil.logToExternalFile(context, "BootCompletedReceiver=====" + E);
                }
            } else {
                // 小于 Android 11 版本
                try {
                    reloadApp(context);
                } catch (Exception E) {
                    LogUtil.logToExternalFile(context, "BootCompletedReceiver=====" + E);
                }
            }

        }
    }

    private void reloadApp(Context context) {
        // 检查应用是否在前台运行
        LogUtil.logToExternalFile(context, "重新启动了,应用了" );
        boolean isInForeground = isAppInForeground(context);
        LogUtil.logToExternalFile(context, "结果:" + isInForeground );
        if (!isInForeground) {
            // 如果应用不在前台运行，则重新启动应用
            Intent startIntent = new Intent(context, MainActivity.class);
            // A receiver has no task of its own, so an activity started from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

    //包名判断 
    private boolean isAppInForeground(Context context) {
        // 返回 true 表示应用在前台运行，返回 false 表示应用在后台运行或未运行
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which counts as not in the foreground.
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only a process named exactly as the package counts, so a ":suffix" process does
                // not.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
