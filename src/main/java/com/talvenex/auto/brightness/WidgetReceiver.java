/*
 * Handles broadcasts from the home-screen widget and from the notification actions. Each widget
 * gets three click targets: the on/off button broadcasts back to this receiver, while the profile
 * and graph buttons open WidgetDialog. The toggle flips enable_auto straight in the default
 * SharedPreferences, where a registered BrightnessSettings reloads on the change. Notification
 * actions are passed to Auto_Brightness_Service as start extras, and onUpdate starts that service
 * with the widget ids before redrawing.
 */
package com.talvenex.auto.brightness;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.talvenex.library.BaseFragment;
import com.talvenex.library.TalvenexLog;

public class WidgetReceiver extends AppWidgetProvider {

    /**
     * When activity is true, the intent targets WidgetDialog through getActivity; otherwise it is
     * a broadcast to this receiver.
     */
    static PendingIntent createWidgetPendingIntent(Context context, Boolean activity, String action, int[] widgetIds) {
        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(context, activity? WidgetDialog.class:WidgetReceiver.class);
        intent.setAction(action);
        // Widget ids are attached only when there are any, so a receiver can use hasExtra to
        // decide whether there is anything to redraw.
        if (widgetIds != null && widgetIds.length > 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        if (!activity)
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        else pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        return pendingIntent;
    }

    /**
     * Uses a synchronous commit, so the new value is already stored when it is returned and used
     * to redraw.
     */
    private boolean toggleAutoBrightness(Context context) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        boolean autoEnabled;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        autoEnabled = prefs.getBoolean("enable_auto", false);
        autoEnabled = !autoEnabled;
        editor = prefs.edit();
        editor.putBoolean("enable_auto", autoEnabled);
        editor.commit();

        return autoEnabled;
    }

    /**
     * A widgetColor of 0 selects the opaque layout and any other value selects the transparent
     * one; a null bitmap sets no image in this update.
     */
    public static void refreshWidgetViews(AppWidgetManager manager, Context context, int[] appWidgetIds, Bitmap graphBitmap, boolean enabledAutoBrightness, int widgetColor) {
        RemoteViews views;

        views = new RemoteViews(context.getPackageName(), widgetColor==0?R.layout.widget_layout:R.layout.widget_layout_transparent);
        views.setOnClickPendingIntent(R.id.widget_auto_onoff, createWidgetPendingIntent(context, false, "com.talvenex.auto.brightness.ONOFF", appWidgetIds));
        views.setOnClickPendingIntent(R.id.widget_select_profile, createWidgetPendingIntent(context, true, "com.talvenex.auto.brightness.WIDGET_PROFILE", appWidgetIds));
        views.setOnClickPendingIntent(R.id.widget_graph, createWidgetPendingIntent(context, true, "com.talvenex.auto.brightness.WIDGET_STATS", appWidgetIds));
        views.setTextViewText(R.id.widget_auto_onoff, BaseFragment.getStringRes(context, enabledAutoBrightness ? R.string.on : R.string.off));
        if (graphBitmap!=null) views.setImageViewBitmap(R.id.widget_graph, graphBitmap);

        manager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs;
        Intent serviceIntent;
        boolean autoEnabled, haveWidgets;
        int[] appWidgetIds;

        TalvenexLog.info("receive","receiving");
        super.onReceive(context, intent);
        if(intent == null || intent.getAction() == null)
            return;
        if (TalvenexLog.verbosity<=3) TalvenexLog.info("WidgetReceiver.onReceive", intent.getAction());
        // A toggle from the widget redraws only the widgets whose ids came in the intent, and
        // without a graph.
        if(intent.getAction().equals("com.talvenex.auto.brightness.ONOFF")) {
            autoEnabled = toggleAutoBrightness(context);

            haveWidgets = intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (haveWidgets) {
                appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                refreshWidgetViews(AppWidgetManager.getInstance(context), context, appWidgetIds, null, autoEnabled, prefs.getInt("widget_color", 0));
            }

        } else if(intent.getAction().equals("com.talvenex.auto.brightness.NOTIFICATION_ONOFF"))
            toggleAutoBrightness(context);
        else if(intent.getAction().equals("com.talvenex.auto.brightness.NOTIFICATION_CONFIRM")) {
            // A confirm action passes true and a cancel action passes false under the same extra.
            serviceIntent = new Intent(context, Auto_Brightness_Service.class);
            serviceIntent.putExtra("notification_confirm", true);
            context.startService(serviceIntent);
        } else if(intent.getAction().equals("com.talvenex.auto.brightness.NOTIFICATION_CANCEL")) {
            serviceIntent = new Intent(context, Auto_Brightness_Service.class);
            serviceIntent.putExtra("notification_confirm", false);
            context.startService(serviceIntent);
        } else if(intent.getAction().startsWith("com.talvenex.auto.brightness.NOTIFICATION_P")) {
            try {
                // The level is scaled by 1/15, so the suffix "15" gives 1.0 and "6" gives 0.4. A
                // suffix that doesn't parse is logged, and the service is not started.
                serviceIntent = new Intent(context, Auto_Brightness_Service.class);
                // the level follows the 43 characters of the action prefix
                serviceIntent.putExtra("notification_setbrightness", Float.parseFloat(intent.getAction().substring(43))/15.0f);
                context.startService(serviceIntent);
            } catch (Exception e) {
                TalvenexLog.exception("WidgetReceiver.onReceive.NOTIFICATION_P", e);
            }
        }
    }

    /**
     * Starts the service with the widget ids, then draws the widgets with the stored on/off state
     * and no graph.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs;
        Intent intent;
        boolean enabledAutoBrightness;

        if (TalvenexLog.verbosity>=1) TalvenexLog.info("WidgetReceiver.onUpdate", "Widget drawn");

        intent = new Intent(context, Auto_Brightness_Service.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        enabledAutoBrightness = prefs.getBoolean("enable_auto", false);

        refreshWidgetViews(appWidgetManager, context, appWidgetIds, null, enabledAutoBrightness, prefs.getInt("widget_color", 0));
    }
}
