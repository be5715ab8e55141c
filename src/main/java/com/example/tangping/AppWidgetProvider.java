package com.example.tangping;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {
    public static final String TAG = "AppWidgetProvider";

    /**
     * Every widget id gets the same RemoteViews built from widget_layout, with no per-instance
     * state. An empty id array updates nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 创建 RemoteViews 对象，加载布局文件
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // 更新小部件
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes update, delete and enable broadcasts to their callbacks, so it
        // runs before the log line.
        super.onReceive(context, intent); // 调用父类的 onReceive() 处理默认逻辑

        Log.d(TAG, "onReceive: =====");
    }

    public void onReceiver(Context context,Intent intent){

    }
}
