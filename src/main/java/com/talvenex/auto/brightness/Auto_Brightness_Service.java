/*
 * Turns ambient light into screen brightness: light, proximity and camera readings (camera values
 * arrive through sensorRunner tagged as TYPE_PRESSURE) go into onSensorValue, which feeds
 * luxHistory. When the averaged lux changes, getBrightnessFromLux maps it through the LuxCurve
 * points and extra corrections, and setBrightness pushes the result to the overlay, the system
 * setting, the notification and listeners. startSensors and stopSensors register and release
 * sensors, alarms and periodic tasks, gated on screen state, the excluded-app check and
 * settings.autoEnabled. onCreate builds the shared objects in dependency order, and onStartCommand
 * reacts to screen, power, alarm, widget and notification intents.
 */
package com.talvenex.auto.brightness;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.graph.LuxPoint;
import com.talvenex.auto.brightness.graph.ServiceListener;
import com.talvenex.auto.brightness.tasks.CameraGrabTask;
import com.talvenex.auto.brightness.tasks.ScreenCheckTask;
import com.talvenex.auto.brightness.tasks.SensorInterpolatorTask;
import com.talvenex.auto.brightness.tasks.TopActivityTask;
import com.talvenex.auto.brightness.tasks.WidgetGraphTask;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TaskScheduler;
import com.talvenex.library.ThemedContextWrapper;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.device.WriteSettingsPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is the core of the application - it is an Android service that does all the work
 */
public class Auto_Brightness_Service extends AccessibilityService
	implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Static handle to the running service, assigned at the start of onCreate.
	 */
	public static Auto_Brightness_Service instance;
	private PowerManager powerManager;            // Used to check the screen state
	private SensorManager sensorManager;          // Link to sensor services
	private Sensor proximitySensor;                // Proximity sensor

	// It is possible for the class to have listeners, which get attach() called on value change
	public ArrayList<ServiceListener> listeners = new ArrayList<>();
	/**
	 * Loaded in onCreate and reloaded in onSharedPreferenceChanged unless the settings object is
	 * itself saving.
	 */
	public BrightnessSettings settings = null;
	/**
	 * Brightness curve used by getBrightnessFromLux; set to null in onDestroy, so calls after that
	 * fall into the catch blocks and return defaults.
	 */
	public LuxCurve curvePoints;

	// Locale conditions for which a requery request was already sent
	private HashMap<String,Boolean> localeQueried;


	/**
	 * Recreated when the cam_v2 preference changes, so other code should not keep its own
	 * reference.
	 */
	public CameraSensor cameraSensor;
	/**
	 * Built before the camera sensor is created in onCreate, because CameraSensor.create receives
	 * it as its callback.
	 */
	protected Runnable sensorRunner;
	/**
	 * Every reading goes into this history, and only its averaged value (getBrightness) drives the
	 * applied brightness.
	 */
	public SensorHistoryList luxHistory;  // this is the history of light sensor readings to use for averaging
	/**
	 * Set to -1 in several places so the next setBrightness sees a difference and refreshes the
	 * overlay.
	 */
	public float appliedBrightness = 0;   // the brightness value that we've applied
	/**
	 * Compared against settings.excludedApps by checkTopBanned.
	 */
	public AtomicReference<String> topActivity = new AtomicReference<>("\u017elj");
	public AtomicBoolean sensorsPending = new AtomicBoolean(false);
	public CameraOverlayView overlay;
	/**
	 * Raises the log level of the first light or camera reading after startSensors from 8 to 3, so
	 * that reading shows up at lower verbosity.
	 */
	protected boolean firstReading = true;
	/**
	 * Last result of checkTopBanned; kept so only a change of state stops or starts the sensors.
	 */
	private boolean topBanned = false;
	/**
	 * Volatile because these flags are read outside the sensor callback; sensorsRunning is set
	 * last in startSensors and cleared first in stopSensors.
	 */
	public volatile boolean sensorsRunning,luxLimited,screenOn,charging;  // the flags to track service state
	protected boolean skipUpdates = false;
	/**
	 * brightness is the clamped value last passed to setBrightness; lastBrightness is the clamped
	 * curve value before extra corrections; sensorLux is the averaged lux last acted on, with -1
	 * forcing a recalculation.
	 */
	public float brightness,lightMaxRange,lightPower,proximityMaxRange,proximityPower,sensorLux,proximityValue,lastBrightness;
	BroadcastReceiver screenReceiver; // the broadcast receiver that receives screen on/off notifications
	private Sensor lightSensor;   // Light sensor
	private ServiceNotification notificationHelper = null;   // the notification that is displayed while the service is running
	AlarmManager alarmManager = null;
	/**
	 * Two separate PendingIntents with request codes 0 and 1: the first drives the repeating
	 * alarm, the backup is used for a one-shot exact alarm in onStartCommand.
	 */
	private PendingIntent alarmIntent = null, alarmIntentBackup = null;
	/**
	 * Kept so proximity changes and history changes can call reschedule on the interpolator task;
	 * null until the first successful startSensors.
	 */
	SensorInterpolatorTask timerTask=null;

	/**
	 * Creates the runnable handed to the camera sensor
	 */
	private void createSensorRunner() {
		// The runnable reads cameraSensor and settings only when it runs, so it can be created
		// before cameraSensor exists.
		try {
			sensorRunner = new Runnable() {
				@Override
				public void run() {
					TalvenexLog.info("camSensorEvent", "CamSensorEvent called cam names : %s,%s,%s,%s",
						cameraSensor.backCameraName, settings.backCameraSensor,
						cameraSensor.frontCameraName, settings.frontCameraSensor);
					// An id of -1 means that camera is absent; a detected camera name that differs
					// from the stored one is written back and saved.
					if (cameraSensor.frontCameraId != -1 && !settings.frontCameraSensor.equals(cameraSensor.frontCameraName)) {
						settings.frontCameraSensor = cameraSensor.frontCameraName;
						settings.saveSettings();
					}
					if (cameraSensor.backCameraId != -1 && !settings.backCameraSensor.equals(cameraSensor.backCameraName)) {
						settings.backCameraSensor = cameraSensor.backCameraName;
						settings.saveSettings();
					}

					// if we have camera enabled but lux sensor disabled and sensor running, then we need this callback to run from camera
					if (!settings.enableLux && sensorsRunning)
						onSensorValue(false, Sensor.TYPE_PRESSURE, (float) cameraSensor.lux);
				}
			};
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.initCurrentSensorRunner", e);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context first with the system locale and then with the theme wrapper, so
		// resources resolve with both.
		super.attachBaseContext(new ThemedContextWrapper(LocaleManager.applySystemLocale(base)));
	}

	/**
	 * Reads the sticky battery broadcast: registering a null receiver returns the last
	 * ACTION_BATTERY_CHANGED intent without listening. Both charging and full count as charging;
	 * any failure leaves false.
	 */
	private boolean isCharging() {
		boolean ret = false;
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = registerReceiver(null, ifilter);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			ret = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.isCharging", e);
		}
		return ret;
	}

	/**
	 * Sends at most one requery broadcast per condition suffix until onStartCommand receives a
	 * "locale" extra for that suffix and resets its flag to false.
	 */
	private void requestRequery(String s) {
		Boolean alreadyQueried = localeQueried.get(s);
		if (alreadyQueried != null && alreadyQueried) return;
		if (TalvenexLog.verbosity >= 3)
			TalvenexLog.info("Auto_Brightness_Service.requestRequery", "Sending Locale requery request for com.talvenex.auto.brightness%s", s);
		Intent i =  new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
		// The suffix is appended to the package name, so ".LocaleCondition_lux" names the activity
		// com.talvenex.auto.brightness.LocaleCondition_lux.
		i.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", "com.talvenex.auto.brightness"+s);
		sendBroadcast(i);
		localeQueried.put(s, true);
	}

	/**
	 * Runs only when notificationType is 0, the API level is at least JELLY_BEAN_MR2 and
	 * alarmInterval is positive; otherwise no alarm is set here.
	 */
	private void scheduleAlarm() {
		if (settings.notificationType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && settings.alarmInterval > 0) {
			if (alarmIntent == null) {
				Intent intent = new Intent(Auto_Brightness_Service.this, Auto_Brightness_Service.class);
				intent.putExtra("alarm", true);
				// Both intents start this service with the "alarm" extra; their different request
				// codes keep them from matching each other.
				alarmIntent = PendingIntent.getService(this, 0, intent, 0);
				alarmIntentBackup = PendingIntent.getService(this, 1, intent, 0);
			}
			// Repeats every alarmInterval milliseconds, starting now, on the RTC clock, which does
			// not wake the device.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), settings.alarmInterval, alarmIntent);
		}
	}

	/**
	 * With an empty exclusion list the banned state is never recomputed and keeps its previous
	 * value.
	 */
	public boolean checkTopBanned() {
		if (settings.excludedApps.length() > 0) {
			boolean oldVal = topBanned;
			// Plain substring test on the stored exclusion string, so any part of an entry that
			// matches the current activity name counts as banned.
			topBanned = settings.excludedApps.contains(topActivity.get());
			if (TalvenexLog.verbosity >= 3 && (topBanned || oldVal))
				TalvenexLog.info("Service.checkTopBanned", "Current Activity: %s banned: %b %s", topActivity.get(), topBanned, settings.excludedApps);
			//If banned activity state has changed, then stop/start sensors
			if (topBanned && !oldVal)
				stopSensors();
			// Only the change from banned to not banned restarts sensors; staying in either state
			// does nothing.
			if (oldVal && !topBanned)
				startSensors();
		}

		return topBanned;
	}

	/**
	 * This function applies additional brightness correction as requested by user
	 * @param brightness calculated brightness value from lux table
	 * @return Brightness value with additional adjustment applied
	 */
	float applyExtraBrightness(float brightness, boolean charging, int extraType, int extraPercent) {
		// The correction changes the value only when the charging argument is true; otherwise
		// brightness is returned unchanged. Example for 100 with 20 percent: type 1 gives 120,
		// type 2 gives 151, type 3 gives 171.
		if (extraType != 0 && extraPercent != 0) { // 0 in either parameter means no correction
			if (TalvenexLog.verbosity >= 8)
				TalvenexLog.info("Service.getBrightnessFromLux", "Extra brightness: %d / %d, calculated from brightness %.2f. isCharging = %b", extraType, extraPercent, brightness, this.charging);
			if (charging) {
				switch (extraType) {
					case 1: // plus percent
						// Type 1 scales by (100 + percent) / 100, so 20 percent multiplies by 1.2.
						brightness *= (extraPercent + 100) / 100f;
						break;
					case 2: // plus value
						brightness += 255f * extraPercent / 100f; // the value is a percentage of the full 0 to 255 range
						break;
					case 3: // percent plus value
						brightness = brightness * (extraPercent + 100) / 100f;
						brightness += 255f * extraPercent / 100f; // the value is a percentage of the full 0 to 255 range
						break;
				}
			}
			if (TalvenexLog.verbosity >= 8)
				TalvenexLog.info("Service.getBrightnessFromLux", "Extra brightness: %.2f", brightness);
		}
		return brightness;
	}

	/**
	 * This function converts a lux value into a brightness value according to system lux table
	 * @param lux value for which brightness has to be retrieved
	 * @return brightness value calculated for given lux
	 */
	float getBrightnessFromLux(double lux) {
		// 40 is returned when the curve is empty or an exception is thrown before the result is
		// computed.
		float brightness = 40;
		try {
			int count = curvePoints.size();
			if (count < 1)
				return brightness;

			LuxPoint point = curvePoints.get(0);
			LuxPoint previous = point;
			// Stops at the first point whose lux is above the input, leaving previous on the last
			// point at or below it; points are assumed to be in rising lux order.
			for (int i = 1; i < count; i++) {
				point = curvePoints.get(i);
				if (point.lux > lux) break;
				previous = point;
			}
			// Linear interpolation between the two points. Example: points (0 lux, level 10) and
			// (100 lux, level 110) with lux 50 give 10 + 50/100 * 100 = 60. An input below the
			// first point extends the first segment downward and is then clamped.
			if (previous != null && lux < point.lux)
				brightness = (float)(previous.level + (lux - previous.lux) / (point.lux - previous.lux) * (point.level - previous.level));
			else {
				// Past the last point the loop ends with point and previous both on the last
				// point, so the last level is used unchanged.
				if (lux >= point.lux)
					brightness = point.level;
			}
			// Stored before extras so the raw curve value can be read separately.
			lastBrightness = Math.max(1, Math.min(255, brightness));
			// The first correction applies only while charging, using the charging-specific extra
			// settings.
			brightness = applyExtraBrightness(brightness, charging, settings.extraType, settings.extraPercent);
			// The permanent correction is always applied (charging is passed as true), after the
			// charging one.
			brightness = applyExtraBrightness(brightness, true, settings.extraTypePerm, settings.extraPercentPerm);
			return  Math.max(1, Math.min(255, brightness));
		}
		catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.getBrightnessFromLux", e);
		}
		return brightness;
	}

	@Override
	public Resources getResources() {
		return super.getResources();
	}

	/**
	 * Does nothing, this method is not used by us, but we must define it in order to properly implement SensorEventListener
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	/**
	 * A type of 0 skips sensor handling and only re-evaluates the history, which, together with
	 * isForced, is how other methods ask for a recalculation.
	 */
	public void onSensorValue(boolean isForced, int type, float v) {
		if (type > 0) { // don't bother with everything else if nothing is set
			try {
				// Readings are taken as absolute values; oldV keeps the new reading for the
				// proximity comparison.
				float val = Math.abs(v),
					oldV = val;
				switch (type) {
					case Sensor.TYPE_LIGHT:
						// The camera is calibrated against the latest light-sensor value, so
						// switching to the camera starts from a matching scale.
						cameraSensor.calibration = val;// update the calibration value in the camera sensor just in case we switch
						luxHistory.updateTarget(val, System.currentTimeMillis());
						if (TalvenexLog.verbosity >= (firstReading?3:8))
							TalvenexLog.info("Service.onSensorChanged", "lux sensor value: %.2f service values %.2f %.2f value from history: %.2f history has change: %b", val, sensorLux, brightness,luxHistory.getBrightness(System.currentTimeMillis()),luxHistory.hasChanged(System.currentTimeMillis()));
						firstReading = false;
						break;
					case Sensor.TYPE_PROXIMITY:
						// val now holds the previous proximity value and oldV the new one, so the
						// block below runs only on a change of reading.
						val = proximityValue;
						if (oldV != val) {
							proximityValue = oldV;// track last change of proximity
							if (TalvenexLog.verbosity >= 3)
								TalvenexLog.info("Service.onSensorChanged", "proximity sensor %.2f Listeners: %d", proximityValue, listeners.size());
							requestRequery(".LocaleCondition_proximity");
							// Counts as near when the reading is below both the sensor's maximum
							// range and 15; the interpolator is then rescheduled in 3000 ms.
							luxHistory.setProximity(proximityValue < proximityMaxRange && proximityValue < 15,System.currentTimeMillis());
							if (timerTask!=null)
								timerTask.reschedule(3000L);
						}
						break;
					// TYPE_PRESSURE is used here as the tag for camera-derived lux from
					// sensorRunner, not for a pressure sensor.
					case Sensor.TYPE_PRESSURE:
						luxHistory.updateTarget(val, System.currentTimeMillis());
						if (TalvenexLog.verbosity >= (firstReading?3:8))
							TalvenexLog.info("Service.onSensorChanged", "camera sensor value: %.2f service values: %.2f %.2f value from history: %.2f Listeners: %d", val, sensorLux, brightness,luxHistory.getBrightness(System.currentTimeMillis()), listeners.size());
						firstReading = false;
						break;
				}
			} catch (Exception e) {
				if (TalvenexLog.verbosity >= 2)
					TalvenexLog.exception("Service.onSensorChanged", e);
			}
		}
		if (TalvenexLog.verbosity>=9) {
			TalvenexLog.info("Service.onSensorChanged","History has change: %b, current sensor: %.2f, reading from history: %.2f",luxHistory.hasChanged(System.currentTimeMillis()),sensorLux,luxHistory.getBrightness(System.currentTimeMillis()));
		}
		// Queried once and reused, so the forced path and the reschedule below use the same
		// answer.
		boolean historyHasChanged = luxHistory.hasChanged(System.currentTimeMillis());
		if ((isForced || historyHasChanged)) {
			float averagedLux = luxHistory.getBrightness(System.currentTimeMillis());
			// Brightness is recomputed only when the averaged lux differs from the last one acted
			// on; setting sensorLux to -1 elsewhere forces this branch.
			if (sensorLux!=averagedLux) {
				requestRequery(".LocaleCondition_lux");
				sensorLux = averagedLux;
				// When disableOnSun is positive, the system auto-brightness setting is updated
				// with whether the lux is below that threshold.
				if (settings.disableOnSun>0) {
					settings.setSystemAutoBrightness( sensorLux < settings.disableOnSun,true);
				}
				setBrightness(getBrightnessFromLux(sensorLux), 0);
			}
			// Only a real history change reschedules the interpolator; a forced call with no
			// change does not.
			if (historyHasChanged) {
				if (timerTask != null)
					timerTask.reschedule(settings.sensitivityUpdateRate);
			}
		}
	}

	public void addListener(ServiceListener listener) { // register a listener
		listeners.add(listener);
		if (TalvenexLog.verbosity >= 3)
			TalvenexLog.info("Service.unregisterListener", "Listener added. listeners #%d", listeners.size());
		// The new listener gets attach right away, so it sees the current state without waiting
		// for the next brightness change.
		listener.attach(this); // let the new listener attach to the service right away
	}

	public void removeListener(ServiceListener listener) { // unregister listener
		listeners.remove(listener);
		if (TalvenexLog.verbosity >= 3)
			TalvenexLog.info("Service.unregisterListener", "Listener removed. listeners #%d", listeners.size());
	}

	/**
	 * Sets screen brightness to given value and notifies the listeners
	 * @param v the brightness value to set
	 */
	void setBrightness(float v, int state) {
		// Clamps to 1..255, then compares with appliedBrightness; callers set appliedBrightness to
		// -1 to force the overlay refresh below.
		try {
			brightness = v;
			if (brightness < 1) brightness = 1;
			if (brightness > 255) brightness = 255;
			final boolean diff = brightness != appliedBrightness;
			appliedBrightness = brightness;
			if (diff)
				requestRequery(".LocaleCondition_calc_brightness");

			// state 0 applies only when auto brightness is enabled; a positive state (2 from
			// settings changes) applies regardless; state 1 applies but skips the listener
			// updates.
			if (state > 0 || settings.autoEnabled) {
				// Scales the 0..255 value to the configured system range with truncation: 128 with
				// range 100 writes 50.
				if (settings.updateSystem)
					WriteSettingsPermission.putSetting(this, Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * settings.updateSystemRange / 255));

				if (diff) {
					if (TalvenexLog.verbosity >= 9)
						TalvenexLog.info("service.setBrightness", "setting brightness to %.2f", brightness);
					updateOverlay();
				}

				notificationHelper.onSettingsChanged(settings.notificationType, false);

				if (state != 1) {
					for (ServiceListener listener : listeners) { // update 'em listeners
						listener.attach(this);
					}
				}
			}
		}
		catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.setBrightness", e);
		}
	}

	/**
	 * Uses isInteractive on KITKAT_WATCH and later, and isScreenOn before that.
	 */
	public void checkScreenState() {
		boolean newScreenState;
		//Calculate screen state
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
			newScreenState = powerManager.isInteractive();
		else
			newScreenState = powerManager.isScreenOn();
		if (screenOn != newScreenState)
			requestRequery(".LocaleCondition_screen_on");

		// On a screen on or off change with a lux override set, the history target is reset to the
		// override and the -1 sentinels force a full recalculation.
		if (screenOn ^ newScreenState) { // when screen state changes
			if (settings.luxOverride != 0) {
				if (TalvenexLog.verbosity >= 3)
					TalvenexLog.info("Service.setScreenOn", "Will override lux with %d", settings.luxOverride);
				luxHistory.updateTarget(settings.luxOverride, System.currentTimeMillis());
				luxHistory.resetToTarget();
				sensorLux = -1; // force recalc
				appliedBrightness = -1;
				onSensorValue(true, 0, 0);
			}
		}

		screenOn = newScreenState;
		// Saves the history target when the screen is off; onCreate later seeds the history and
		// brightness from this saved value.
		if (!newScreenState) {
			settings.setSavedSensorValue((int) luxHistory.target); // when screen goes off, store current sensor target value
			if (TalvenexLog.verbosity >= 3)
				TalvenexLog.info("Service.setScreenOn", "Stored %d", (int) luxHistory.target);
		}
	}

	/**
	 * Starts reading the sensors if the screen is on and auto brightness is enabled
	 */
	void startSensors() {
		try {
			// Runs first so screenOn is current before the early-return checks.
			checkScreenState();

			firstReading = true;
			// Calling this again while running, or while the screen is off, returns after
			// refreshing the screen state.
			if (sensorsRunning || !screenOn)
				return;

			// When the top activity is excluded, only the top-activity task is scheduled, so
			// checkTopBanned can restart sensors once the app changes.
			if (checkTopBanned()) {
				new TopActivityTask(this);
				return;
			}

			// If auto disabled, just end
			if (!settings.autoEnabled)
				return;
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.startSensors", "service start sensors");

			// Scheduled only once the screen is on, the app is not excluded and auto brightness is
			// enabled.
			scheduleAlarm();


			// Check sensors availability
			if (settings.enableLux) {
				if (TalvenexLog.verbosity >= 1)
					TalvenexLog.info("Service.startSensors", "starting OS sensor reader");
				if (lightSensor == null && sensorManager != null)
					lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); // obtain light sensor
				if (lightSensor == null) {
					if (TalvenexLog.verbosity >= 1)
						TalvenexLog.info("Service.startSensors", "There seems to be no lux sensor?");
				} else {
					if (TalvenexLog.verbosity >= 1)
						TalvenexLog.info("Service.startSensors", "Lightness sensor obtained: %s %d %.0f", lightSensor.getVendor(), lightSensor.getVersion(), lightSensor.getMaximumRange());
					sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
					// Light sensor range is capped at 99999.
					lightMaxRange = Math.min(99999, lightSensor.getMaximumRange());
					lightPower = lightSensor.getPower();
				}
			} else lightSensor = null;


			if (settings.enableProximity) {
				if (proximitySensor == null && sensorManager != null)
					proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); // obtain proximity sensor
				if (proximitySensor == null) {
					if (TalvenexLog.verbosity >= 1)
						TalvenexLog.info("Service.startSensors", "There seems to be no proximity sensor?");
				} else {
					if (TalvenexLog.verbosity >= 1)
						TalvenexLog.info("Service.startSensors", "Proximity sensor obtained: %s %d %.0f", proximitySensor.getVendor(), proximitySensor.getVersion(), proximitySensor.getMaximumRange());
					sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
					proximityMaxRange = proximitySensor.getMaximumRange();
					proximityPower = proximitySensor.getPower();
				}
			} else proximitySensor = null;

			// Camera flags come from settings on each start, so turning cameras on or off takes
			// effect at the next restart.
			cameraSensor.hasBackCamera = settings.cameraBackEnabled;
			cameraSensor.hasFrontCamera = settings.cameraFrontEnabled;
			TalvenexLog.info("startSensors", "Set cameras to backEnabled = %b frontEnabled = %b", settings.cameraBackEnabled, settings.cameraFrontEnabled);
			if (settings.cameraBackEnabled || settings.cameraFrontEnabled) {
				if (TalvenexLog.verbosity >= 3)
					TalvenexLog.info("startSensors", "Scheduling camera grab in %dms", 1);
				new CameraGrabTask(this,true);
			}
			// Set before resetSensorState and the first calculation, because updateOverlay does
			// nothing unless sensorsRunning is true.
			sensorsRunning = true;
			if (TalvenexLog.verbosity >= 3)
				TalvenexLog.info("startSensors", "Setting brightness to current sensor value of %.2f %.2f", sensorLux, brightness);
			// Clears appliedBrightness and sensorLux to -1 and creates or refreshes the overlay.
			resetSensorState();
			// The tasks are created without keeping references (except the interpolator);
			// stopSensors later cancels the camera and top-activity tasks by class through
			// TaskScheduler.
			new ScreenCheckTask(this);
			new WidgetGraphTask(this);
			new TopActivityTask(this);
			timerTask=new SensorInterpolatorTask(this);
			// A forced call with type 0 computes brightness from the history at once, without
			// waiting for a sensor event.
			onSensorValue(true,0,0);// initial calculation, refresh overlay
		} catch (Exception e) {
			TalvenexLog.exception("Service.startSensors", e);
		}
	}

	/**
	 * Detaches the overlay views and drops the reference so resetSensorState creates a new one
	 * next time.
	 */
	public void removeOverlay() {
		if (overlay!=null) {
			overlay.detachViews();
			overlay=null;
		}
	}

	/**
	 * The -1 sentinels make the next onSensorValue and setBrightness see a change; with
	 * skipUpdates set, the overlay is left alone.
	 */
	public void resetSensorState() {
		appliedBrightness = -1;
		sensorLux = -1;
		if (skipUpdates)
			return;
		// A new overlay is created only when none exists and updating the system setting alone is
		// off.
		if (overlay == null && !settings.updateSystemOnly) {
			overlay = new CameraOverlayView(this);
			overlay.showOverlay(brightness);
		} else
			updateOverlay(); // refresh overlay
	}

	/**
	 * This is the method to call when we stop sensor reading - e.g. on screen off, on destroy
	 */
	public void stopSensors() {
		// Does nothing when sensors are not running, so repeated calls are harmless.
		try {
			if (!sensorsRunning)
				return;

			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.stopSensors", "service stop sensors");
			// Cleared first so tasks and runners that check the flag stop acting during the rest
			// of this shutdown.
			sensorsRunning = false; // runners will check this before executing
			if (alarmIntent != null)
				alarmManager.cancel(alarmIntent);
			if (alarmIntentBackup != null)
				alarmManager.cancel(alarmIntentBackup);
			// While the screen is on the top-activity task keeps running, which lets
			// checkTopBanned restart sensors when an excluded app leaves.
			if (!screenOn)
				TaskScheduler.cancelTasksOf(TopActivityTask.class);
			TaskScheduler.cancelTasksOf(CameraGrabTask.class);
			// unregister all sensor listeners
			if (sensorManager != null)
				sensorManager.unregisterListener(this);
			// While an excluded app is on top and vabOffOverride is positive, brightness is set
			// from that fixed lux value for the overlay (unless system-only) and the system
			// setting.
			if (topBanned && settings.vabOffOverride > 0) {
				if (!settings.updateSystemOnly)
					overlay.updateLayout(getBrightnessFromLux(settings.vabOffOverride), topBanned);
				WriteSettingsPermission.putSetting(this, Settings.System.SCREEN_BRIGHTNESS, (int) (getBrightnessFromLux(settings.vabOffOverride) * settings.updateSystemRange / 255));
			}
			// When the screen is off and the lock screen entry is not excluded, the overlay is
			// kept.
			if (screenOn || settings.excludedApps.contains(",com.talvenex.lock_screen,")) // if the screen is off then we need the black overlay
				removeOverlay();
			// Drops the curve point selected for editing, so an unconfirmed edit does not outlive
			// the session.
			curvePoints.removeSelected();
		} catch (Exception e) {
			TalvenexLog.exception("Service.stopSensors", e);
		}
	}

	/**
	 * Called when the service is created
	 */
	@Override
	public void onCreate() {
		// Set first so other components can reach the service while it is still initialising.
		instance = this;
		if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "starting up service");
		try {
			// Starting from screen off and not running lets the first checkScreenState report a
			// change and startSensors do its full setup.
			screenOn = false;
			sensorsRunning = false;
			TaskScheduler.start();

			// Created before settings because BrightnessSettings takes the curve as an argument.
			curvePoints = new LuxCurve(this);
			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "settings");
			settings = new BrightnessSettings(this,curvePoints);
			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "history");
			luxHistory=new SensorHistoryList(System.currentTimeMillis());
			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "Loading previous sensor value %d",settings.savedSensorValue);
			// The history and sensorLux are seeded with the value saved at the last screen off, so
			// the first brightness matches the last known light level.
			luxHistory.updateTarget(settings.savedSensorValue,System.currentTimeMillis());
			sensorLux=settings.savedSensorValue;
			if (settings.disableOnSun>0)
				settings.setSystemAutoBrightness(sensorLux<settings.disableOnSun,true);
			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "initializing runners");
			// Must exist before anything that calls requestRequery, including setBrightness and
			// startSensors below.
			localeQueried = new HashMap<>();

			// Built before CameraSensor.create, which receives sensorRunner.
			createSensorRunner();

			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "connecting to system services");
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			luxLimited = false;

			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "querying device state");
			charging = isCharging();

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = null;
			lightSensor = null;

			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "loading settings");
			settings.applyActiveGraph();
			// Computed after applyActiveGraph so the saved lux is mapped through the active curve.
			brightness = getBrightnessFromLux(settings.savedSensorValue);

			// register system updates receiver so that we can start and stop
			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "registering system events listener");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new Auto_Brightness_Receiver();
			// Receives screen on and off broadcasts, which need a dynamically registered receiver.
			registerReceiver(screenReceiver, filter);

			if (TalvenexLog.verbosity >= 1) TalvenexLog.info("Service.onCreate", "activating camera support");

			// check available cameras
			cameraSensor = CameraSensor.create(this, sensorRunner, settings.camV2);

			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.onCreate", "creating notification");
			// Created before the forced preference pass below, because setBrightness calls
			// notificationHelper.
			notificationHelper = new ServiceNotification(this, settings.notificationType);
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

			// register self to listen for settings change
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
			// An empty key runs the shared reload path: settings load, alarm scheduling, history
			// parameters, curve tuning and a setBrightness with state 0, while skipping every
			// key-specific branch.
			onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this), "");
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.onCreate", "starting sensors");
			// Last step, after settings, history, camera and notification are all ready.
			startSensors();
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.exception("Service.onCreate", e);
		}
	}

	/**
	 * This is executed when service is to be destroyed
	 */
	@Override
	public void onDestroy() {
		try {
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.onDestroy", "Service is stopping");
			// Shutdown mirrors onCreate: listeners unregistered, overlay removed, sensors and
			// receiver released, then the scheduler stopped.
			stopForeground(true);
			settings.unregisterListener();
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
			removeOverlay();
			curvePoints = null;
			// unregister all sensor listeners
			if (sensorManager != null)
				sensorManager.unregisterListener(this);

			unregisterReceiver(screenReceiver);
			TaskScheduler.stop();
			super.onDestroy();
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.exception("Service.onDestroy", e);
		}
	}

	/**
	 * Executed when sensor event occurs
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		try {
			// A null event is treated as a forced recalculation with no new reading.
			if (event!=null)
				onSensorValue(false,event.sensor.getType(),event.values[0]);
			else
				onSensorValue(true,0,0);

		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.onSensorChanged", e);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (TalvenexLog.verbosity >= 2)
			TalvenexLog.info("Service.onBind", "Service is unbound from activity");// Debug message
		return super.onUnbind(intent);
	}

	/**
	 * Executed when a shared preference changes
	 * @param prefs the shared prefs that changed
	 * @param key the key that was updated
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			if (TalvenexLog.verbosity >= 4)
				TalvenexLog.info("onSharedPreferenceChanged", "Key: %s", key);

			// These keys are skipped, since saved_sensor_value is written by this service on
			// screen off.
			if (key.equals("saved_sensor_value") || key.equals("last_app_ver"))
				return;
			// The saving flag stops the reload while the settings object writes its own values.
			if (!settings.saving)
				settings.loadSettings();

			scheduleAlarm();

			// Keys that change which sensors or apps apply restart sensors completely, then the
			// widget history is saved.
			if (key.startsWith("enable_") || key.equals("sensor_lux") || key.equals("excluded_apps")) {
				checkTopBanned();
				stopSensors();
				startSensors();
				WidgetGraphTask wg = (WidgetGraphTask) TaskScheduler.findTask(WidgetGraphTask.class);
				if (wg!=null)
					wg.saveHistory();
			}
			// Pushed on every change so history averaging and curve tuning always follow the
			// current settings.
			luxHistory.setParams(settings.sensitivityJitter,settings.sensitivityAvgTime,settings.sensitivityAvgDown,settings.sensitivityAvgOverride,settings.sensorDefibrillator,settings.screenTouch,settings.screenTouchRecalc);
			curvePoints.curvature=settings.graphEditSensitivity/10f;
			curvePoints.baseline=settings.superdimThreshold;
			// Changing cam_v2 recreates the camera sensor; turning camera support off disables
			// both cameras and cancels pending grabs.
			if (key.equals("cam_support") || key.equals("cam_v2")) {
				if (key.equals("cam_v2"))
					cameraSensor = CameraSensor.create(this, sensorRunner, settings.camV2);
				if (!settings.camSupport) {
					settings.cameraBackEnabled=false;
					settings.cameraFrontEnabled=false;
					settings.saveSettings();
					TaskScheduler.cancelTasksOf(CameraGrabTask.class);
				} else {
					TalvenexLog.error("Service.onSharedPreferencesChanged", "cam support activating");
					// Only one camera is enabled, preferring the front one when both exist.
					if (cameraSensor.frontCameraId!=-1)
						settings.cameraFrontEnabled=true;
					else if (cameraSensor.backCameraId!=-1)
						settings.cameraBackEnabled=true;
					settings.saveSettings();
					cameraSensor.scheduleCapture(true);
					if (sensorsRunning) {
						if (TalvenexLog.verbosity >= 3)
							TalvenexLog.info("onSharedPreferenceChanged", "Scheduling camera grab in %dms", settings.cameraReadInterval * 1000);
						new CameraGrabTask(this,false);
					}
				}
			}
			// Curve or extra-correction changes recompute from the current lux with state 2, which
			// applies even when auto brightness is off; other keys re-send the current brightness.
			if (key.equals("active_graph") || key.startsWith("extra_")) {
				setBrightness(getBrightnessFromLux(sensorLux), 2);
			} else {
				setBrightness(brightness, 0);
			}

			notificationHelper.onSettingsChanged(settings.notificationType, false);
			// Widget sample, time or colour changes resize the history kept by the widget graph
			// task.
			if (key.equals("widget_graph_samples") || key.equals("widget_graph_time") || key.equals("widget_color")) {
				WidgetGraphTask wg = (WidgetGraphTask) TaskScheduler.findTask(WidgetGraphTask.class);
				if (wg!=null)
					wg.resizeHistory(settings.widgetGraphSamples);
			}
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.onSharedPreferenceChanged", e);
		}
	}

	/**
	 * This is the callback that is executed by system when some component clicks a service button - confirm/cancel notification, changed screen state, etc
	 * @param intent Contains the action and a bundle with sensor value/screen state
	 * @param flags start flags, passed on to the superclass
	 * @param startId start id, passed on to the superclass
	 * @return the result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Restarts the scheduler when the service is started again after it stopped ticking.
			if (!TaskScheduler.isTicking())
				TaskScheduler.start();
			if (TalvenexLog.verbosity >= 3) {
				TalvenexLog.info("Service.onStartCommand", "start command intent %b", (intent != null));
				if (intent != null && intent.getExtras() != null) {
					for (String key : intent.getExtras().keySet()) {
						TalvenexLog.info("Service.onStartCommand", "intent extra %s = %s", key, intent.getExtras().get(key).toString());
					}
				}
			}
			boolean wasStarted = false;
			checkScreenState();
			checkTopBanned();
			// Sets a one-shot exact alarm with the backup intent on each start command, under the
			// same conditions as scheduleAlarm but for API KITKAT and later.
			if (settings.notificationType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && settings.alarmInterval > 0) {
				alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + settings.alarmInterval, alarmIntentBackup);
			}

			if (intent!=null) {
				if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
					WidgetGraphTask wg = (WidgetGraphTask) TaskScheduler.findTask(WidgetGraphTask.class);
					if (wg!=null)
						wg.setWidgetIds(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
				}
				if (intent.getBooleanExtra("screen_on", false)) { // screen on
					// if startOnScreenOn is set and the auto brightness is not turned on, turn it on automatically
					if (settings.startOnScreenOn && !settings.autoEnabled)
						settings.setAutoEnabled(true);
				}

				// A screen_on extra or a screen already on starts sensors; only otherwise does
				// screen_off stop them.
				if (intent.getBooleanExtra("screen_on", false) || screenOn)
					startSensors();
				else if (intent.getBooleanExtra("screen_off", false))
					stopSensors();
				if (intent.getBooleanExtra("power_on", false))
					charging = true;
				if (intent.getBooleanExtra("power_off", false))
					charging = false;
				// Any screen or power extra counts as already handled, so the fallback start at
				// the end is skipped.
				wasStarted = intent.hasExtra("screen_on") || intent.hasExtra("screen_off") || intent.hasExtra("power_on") || intent.hasExtra("power_off");
				if (intent.hasExtra("power_on") || intent.hasExtra("power_off")) {
					sensorLux = -1; // force recalc
					onSensorValue(true, 0, 0);
				}
				if (intent.hasExtra("locale")) {
					if (TalvenexLog.verbosity >= 3)
						TalvenexLog.info("Service.onStartCommand", "Locale querying condition %s", intent.getStringExtra("locale"));
					// Resetting the flag to false lets requestRequery send one more broadcast for
					// that condition.
					localeQueried.put(intent.getStringExtra("locale"), false);
				}
				if (intent.hasExtra("notification_confirm")) { // we have got a message from the notification
					boolean action = intent.getBooleanExtra("notification_confirm", false);// true ="ok"
					if (TalvenexLog.verbosity >= 2)
						TalvenexLog.info("Service.onStartCommand", "Notification confirm (%b) / cancel pressed (%b)", action, !action);
					// Confirm keeps the edited point, adjusts its neighbours and saves the graph
					// as a custom preset; cancel drops the selected point.
					if (action) {
						curvePoints.adjustNeighbors();
						settings.preset = BaseFragment.getStringRes(this,R.string.preset_custom);
						settings.saveActiveGraph();
					} else
						curvePoints.removeSelected();

					// Both sentinels are reset so the next calculation and the overlay use the
					// changed curve.
					sensorLux = -1; // force recalc
					appliedBrightness = -1;
					onSensorValue(true, 0, 0);
					notificationHelper.onSettingsChanged(settings.notificationType, true);
				}
				if (intent.hasExtra("notification_setbrightness")) {
					// The extra is a 0..1 fraction scaled to 0..255, so 0.5 sets the selected
					// point at the current lux to level 127.
					double v = intent.getFloatExtra("notification_setbrightness", 0f);
					curvePoints.updateSelected(((int) sensorLux), ((int) (v * 255)));
					sensorLux = -1; // force recalc
					onSensorValue(true, 0, 0);
				}
			}
			// Plain starts, such as alarm intents, restart sensors when the screen is on;
			// startSensors returns early if already running.
			if (!wasStarted && screenOn)
				startSensors();
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.onStartCommand", e);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Applies the current brightness to the overlay
	 */
	void updateOverlay() {
		// Runs the exclusion check first so the overlay gets the current banned flag.
		try {
			checkTopBanned();

			if (sensorsRunning && overlay != null) {
				// Above a positive disableOnSun threshold the overlay gets -100 once, with
				// luxLimited preventing repeats until the lux drops back.
				if (settings.disableOnSun!=0 && (sensorLux > settings.disableOnSun)) {
					if (!luxLimited)
						overlay.updateLayout(-100, topBanned);
					luxLimited = true;
				} else {
					luxLimited = false;
					overlay.updateLayout(brightness, topBanned);
				}
			}
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Service.updateDummy", e);
		}
	}

	/**
	 * Logs that the accessibility service got connected
	 */
	@Override
	protected void onServiceConnected() {
		// Only logs the connection; the sensor work starts from onCreate.
		super.onServiceConnected();
		TalvenexLog.info("Service", "Service connected");
	}

	@Override
	public void onInterrupt() {
	}
}
