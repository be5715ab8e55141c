package com.example.tangping;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Asks the system to bind this app's widget provider when the "com.example.tangping.APP_WIDGET"
 * action arrives.
 */
public class WidgetAddReceiver extends BroadcastReceiver {
    private Context context;
    private AppWidgetHost appWidgetHost;
    private AppWidgetManager appWidgetManager;

    /**
     * The context argument is ignored. The fields are set in onReceive instead.
     */
    public WidgetAddReceiver(Context context) {
    }

    public WidgetAddReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize the AppWidgetHost instance
        this.appWidgetHost = new AppWidgetHost(context, R.id.APPWIDGET_HOST_ID);
        this.appWidgetHost.startListening();

        // Initialize the AppWidgetManager instance
        this.appWidgetManager = AppWidgetManager.getInstance(context);


        // Check if the intent is for adding a widget
        if (intent.getAction() != null && intent.getAction().equals("com.example.tangping.APP_WIDGET")) {
            // Add the widget to the desktop
            addWidgetToDesktop(context);
        }
        this.appWidgetHost.stopListening();
    }

    private void addWidgetToDesktop(Context context) {
        // Creates its own host with the same host id as the one built in onReceive.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, R.id.APPWIDGET_HOST_ID);
        appWidgetHost.startListening();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, AppWidgetProvider.class);

        // Create a RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Request the widget to be added
        int appWidgetId = appWidgetHost.allocateAppWidgetId();
        // ACTION_APPWIDGET_BIND asks the user to let this host bind the newly allocated id to
        // AppWidgetProvider.
        Intent addIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        addIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);

        // Start the activity to add the widget
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        appWidgetHost.stopListening();
    }
}
