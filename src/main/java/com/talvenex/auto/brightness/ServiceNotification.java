/*
 * Keeps the brightness service in the foreground with an ongoing notification showing lux,
 * brightness and proximity readings, an on/off toggle, a 16-step brightness bar and confirm/cancel
 * buttons, each wired to a WidgetReceiver pending intent with its own action. Mode 0, before API
 * 18, uses a blank legacy notification; mode 1 builds a custom RemoteViews notification once and
 * afterwards only updates its views and reposts it under id 42. The service calls
 * onSettingsChanged, which compares new state with cached state and redraws at once, after a 500
 * ms throttle, or 5 s later through a one-shot timer task.
 */
package com.talvenex.auto.brightness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.talvenex.library.BaseFragment;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TaskScheduler;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.widget.SVGDrawable;

import java.util.Locale;

class ServiceNotification {
	/**
	 * 0 is the blank pre-API-18 foreground notification and 1 the custom one; refresh does nothing
	 * for any other value.
	 */
	private int mode;
	private Auto_Brightness_Service service;
	private Notification notification;
	private Bitmap cancelIcon = null, confirmIcon = null, onIcon = null, offIcon = null;
	private boolean autoBrightness;
	private int progress;
	private TaskScheduler.Task forceUpdateTimer;
	/**
	 * Static, so the 500 ms throttle in onSettingsChanged spans all instances; set at the start of
	 * every showNotification.
	 */
	private static long lastNotifyTime;
	/**
	 * Whole lux last seen by onSettingsChanged, so readings that differ only in their fraction do
	 * not schedule the 5 s redraw.
	 */
	private int lastLux;

	private void removeNotification() {
		// Nulling the field makes the next showNotification build a new notification, which a mode
		// change needs.
		service.stopForeground(true);
		notification = null;
	}

	private void startForegroundLegacy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return;
		if (notification == null) {
			// A notification with icon 0 and no text, which FLAG_NO_CLEAR keeps from being cleared
			// by the user.
			notification = new Notification(0, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		try {
			service.startForeground(42, notification);
		} catch (Exception e) {
		}
	}

	private void loadSettings() {
		autoBrightness = service.settings.autoEnabled;
		// Maps 0..255 onto the 16-step bar: lastBrightness 128 gives round(8.03) = 8, and 255
		// gives 16.
		progress = Math.round(service.lastBrightness * 16.0f / 255.0f);
	}

	private void setMode(int newMode) {
		mode = newMode;
		// from API 18 on, mode 0 is replaced by the regular notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && service.settings.notificationType == 0) mode = 1;
	}

	private void refresh() {
		switch (mode) {
			case 0:
				startForegroundLegacy();
				break;
			case 1:
				showNotification(false);
				break;
		}
	}

	void showNotification(boolean rebuild) {
		lastNotifyTime = System.currentTimeMillis();

		// Everything in this block runs only while no notification is cached, so rebuild only
		// picks the priority (default or minimum) at creation; later calls just update views.
		if (notification == null) {
			Intent i = new Intent(service, Auto_Brightness.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, i, 0);

			if (cancelIcon == null) cancelIcon = new SVGDrawable(service.getResources(), R.drawable.btn_cancel).render(null);
			if (confirmIcon == null) confirmIcon = new SVGDrawable(service.getResources(), R.drawable.btn_confirm).render(null);

			if (onIcon == null) onIcon = new SVGDrawable(service.getResources(), R.drawable.autobright_on).render(null);
			if (offIcon == null) offIcon = new SVGDrawable(service.getResources(), R.drawable.autobright_off).render(null);
			RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.notification);
			// Each control gets its own action string; NOTIFICATION_P00 to P15 pair with the
			// sixteen ntf_pb views beside the 16-step progress bar.
			contentView.setOnClickPendingIntent(R.id.ntf_autoOnOff, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_ONOFF", null));
			contentView.setImageViewBitmap(R.id.ntf_btn_ok, confirmIcon);
			contentView.setOnClickPendingIntent(R.id.ntf_btn_ok, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_CONFIRM", null));
			contentView.setImageViewBitmap(R.id.ntf_btn_cancel, cancelIcon);
			contentView.setOnClickPendingIntent(R.id.ntf_btn_cancel, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_CANCEL", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb00, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P00", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb01, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P01", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb02, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P02", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb03, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P03", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb04, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P04", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb05, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P05", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb06, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P06", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb07, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P07", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb08, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P08", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb09, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P09", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb10, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P10", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb11, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P11", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb12, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P12", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb13, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P13", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb14, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P14", null));
			contentView.setOnClickPendingIntent(R.id.ntf_pb15, WidgetReceiver.createWidgetPendingIntent(service, false, "com.talvenex.auto.brightness.NOTIFICATION_P15", null));

			// Channel id "42" matches the id passed to startForeground.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(service, Integer.toString(42));
			builder.setSmallIcon(R.drawable.transparent_icon);
			builder.setContent(contentView);
			builder.setPriority(rebuild ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN);
			builder.setContentIntent(contentIntent);
			builder.setWhen(Integer.MAX_VALUE);
			builder.setSound(null);

			builder.setOngoing(true);
			// From API 26 a notification needs a channel; this one is low importance with sound,
			// lights and vibration off, and creating it again with the same id does not add a
			// second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel channel = new NotificationChannel(Integer.toString(42), "VAB", NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				channel.enableLights(false);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
			}
			notification = builder.build();
			// Keeping the RemoteViews on the notification lets later calls change the same views
			// in place before reposting with startForeground, which replaces the notification with
			// the same id.
			notification.contentView = contentView;
		}
		notification.contentView.setImageViewBitmap(R.id.ntf_autoOnOff, autoBrightness ? onIcon : offIcon);

		// Positional arguments let the RTL pattern emit the same six values in reverse order.
		// Percent is brightness / 2.55 truncated, so brightness 128 gives 50; lux and proximity
		// are truncated to int.
		String curBrightness = String.format(Locale.getDefault(), LocaleManager.isRtl ? "%6$s%5$d/%4$s%3$d/%2$s%1$d" : "%1$d%2$s/%3$d%4$s/%5$d%6$s", (int) service.sensorLux, BaseFragment.getStringRes(service, R.string.unit_lux),
				(int) (service.brightness / 2.55f), BaseFragment.getStringRes(service, R.string.unit_percent), (int) service.proximityValue, BaseFragment.getStringRes(service, R.string.unit_cm));
		notification.contentView.setTextViewText(R.id.ntf_values, curBrightness);

		notification.contentView.setProgressBar(R.id.ntf_progressBar1, 16, progress, false);
		// The confirm/cancel row shows only while findSelected() returns something other than -1;
		// INVISIBLE keeps its space in the layout.
		notification.contentView.setViewVisibility(R.id.ntf_confirm_cancel, service.curvePoints.findSelected() == -1 ? View.INVISIBLE : View.VISIBLE);
		service.startForeground(42, notification);
	}

	ServiceNotification(Auto_Brightness_Service service, int mode) {
		this.service = service;
		// setMode reads service.settings, so the service must be set first; loadSettings must come
		// before refresh, which draws from autoBrightness and progress.
		setMode(mode);
		loadSettings();
		refresh();

		// The period is 86400000 ms, one day; onSettingsChanged sets the actual delay through
		// reschedule, and each run refreshes once and then aborts.
		forceUpdateTimer = new TaskScheduler.Task("ForceUpdate", 86400000L, true) {

			@Override
			public void execute() {
				try {
					refresh();
				} catch (Exception e) {
					// A failing refresh is only logged, so the task still reaches its abort.
					TalvenexLog.exception("VABNotification.forceUpdate", e);
				}
				// one-shot: stop the task after each run
				throw new TaskScheduler.TaskAbortException();
			}
		};
	}

	/**
	 * Old values are kept before setMode and loadSettings replace them. A forced update, toggled
	 * auto brightness or mode change redraws now; else a progress change redraws now or within 500
	 * ms, and a whole-lux change only schedules a redraw 5 s later.
	 */
	void onSettingsChanged(int newMode, boolean forceUpdate) {
		boolean oldAutoBrightness = autoBrightness;
		int oldProgress = progress;
		int oldMode = mode;
		setMode(newMode);
		loadSettings();
		if (forceUpdate || oldAutoBrightness != autoBrightness || oldMode != mode) {
			if (oldMode != mode) {
				removeNotification();
			}
			refresh();
		} else if (oldProgress != progress) {
			long delta = System.currentTimeMillis() - lastNotifyTime;
			// throttle updates that come in too quickly
			if (delta < 500) {
				// Example: a progress change 200 ms after the last redraw is not drawn now but
				// through the timer 500 ms later.
				forceUpdateTimer.reschedule(500);
			} else {
				refresh();
			}
		} else if ((int) service.sensorLux != lastLux) {
			lastLux = (int) service.sensorLux;
			// A lux-only change never redraws directly; the timer redraws 5000 ms later.
			forceUpdateTimer.reschedule(5000);
		}
	}
}
