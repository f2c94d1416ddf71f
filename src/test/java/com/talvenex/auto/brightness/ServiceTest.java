/*
 * Runs Auto_Brightness_Service under Robolectric and checks it end to end. start() posts a
 * discharging battery broadcast and starts the service with screen_on, and command() sends further
 * start commands to that same service. Harness feeds sensor values and lets time pass. The first
 * test follows light through the curve, the charger extra, the proximity hold, the notification,
 * app exclusion and screen off. The second checks curve lookup and the extra-brightness math on
 * their own, and the third round-trips BrightnessSettings and its profiles through the default
 * SharedPreferences.
 */
package com.talvenex.auto.brightness;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<Auto_Brightness_Service> controller;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		// The overlay permission is granted before every test because the first test reads the
		// brightness the service sets on its overlay window.
		ShadowSettings.setCanDrawOverlays(true);
	}

	private Auto_Brightness_Service start() {
		// a device always holds the last battery state
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Intent intent = new Intent(context, Auto_Brightness_Service.class).putExtra("screen_on", true);
		// The service is created, then given start id 1; command() reuses this controller with id
		// 2, so every later command reaches the same service object.
		controller = Robolectric.buildService(Auto_Brightness_Service.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	private void command(String extra, boolean value) {
		// Swaps the controller's intent so the running service receives one boolean command such
		// as power_on or screen_off.
		controller.withIntent(new Intent(context, Auto_Brightness_Service.class).putExtra(extra, value)).startCommand(0, 2);
	}

	/**
	 * Importance uses Android's scale, where 100 is IMPORTANCE_FOREGROUND and 400 is
	 * IMPORTANCE_BACKGROUND.
	 */
	private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{name});
		info.importance = importance;
		return info;
	}

	@Test
	public void serviceTurnsLightIntoBrightness() throws Exception {
		prefs().edit().putBoolean("enable_auto", true).putBoolean("update_system", true).putBoolean("enable_proximity", true).commit();
		Sensor light = Harness.addSensor(Sensor.TYPE_LIGHT, 10000);
		Sensor proximity = Harness.addSensor(Sensor.TYPE_PROXIMITY, 5);
		Auto_Brightness_Service service = start();
		// Any error logged with a throwable during start fails the test, naming its tag and
		// message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.tag + ": " + item.msg, item.type == Log.ERROR && item.throwable != null);
		assertTrue(service.sensorsRunning);

		// TFT normal: 100 at 200 lux, 160 at 1000 lux
		Harness.sense(light, 300);
		Harness.idle(600);
		assertEquals(300, service.sensorLux, 0);
		// 300 lux lies an eighth of the way from 200 to 1000, so 100 + 60 × 100 / 800 = 107.5.
		assertEquals(107.5, service.brightness, 0.01);
		assertEquals(107.5 / 255, service.overlay.layoutParams.screenBrightness, 0.001);
		// The system setting holds an int, so 107.5 is stored as 107.
		assertEquals(107, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

		command("power_on", true);
		// With the charger in, 107.5 gains 10 % and then 25.5, which is 10 % of 255, giving
		// 143.75.
		assertEquals("the charger's extra at steady light", 107.5 * 1.1 + 25.5, service.brightness, 0.01);
		Harness.sense(light, 1000);
		Harness.idle(600);
		assertEquals("10 % more and 10 % of the range while charging", 160 * 1.1 + 25.5, service.brightness, 0.01);

		Harness.sense(proximity, 5);
		// Going from 5 to 0 puts the proximity sensor near, so the 5000 lux reading that follows
		// is held back and sensorLux stays 1000.
		Harness.sense(proximity, 0);
		Harness.sense(light, 5000);
		Harness.idle(600);
		assertEquals("held while near", 1000, service.sensorLux, 0);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
		View shown = notification.contentView.apply(context, new FrameLayout(context));
		// 79 % is 201.5 (160 × 1.1 + 25.5) over 255, about 0.79; 0cm is the last proximity
		// reading.
		assertEquals("1000lx/79%/0cm", ((TextView) shown.findViewById(R.id.ntf_values)).getText().toString());
		assertNotNull(((ImageView) shown.findViewById(R.id.ntf_autoOnOff)).getDrawable());

		// the tracker reads the running processes; an excluded app comes to the front and leaves it
		// (processes first: a poll that sees only this app's process turns the tracker to usage stats)
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setProcesses(Arrays.asList(process("com.example.game", 100), process("com.example.other", 400)));
		prefs().edit().putString("excluded_apps", "com.example.game").putBoolean("isAFunnyLollipop", true).commit();
		// The excluded app has importance 100, the foreground level, so the sensors stop after
		// this idle; swapping the two importances next brings them back.
		Harness.idle(1000);
		assertFalse("an excluded app on top stops the sensors", service.sensorsRunning);
		shadowOf(activityManager).setProcesses(Arrays.asList(process("com.example.game", 400), process("com.example.other", 100)));
		Harness.idle(1000);
		assertTrue("and its leaving starts them", service.sensorsRunning);

		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		command("screen_off", true);
		assertFalse(service.sensorsRunning);
		// Screen off stores the last lux, 1000, under saved_sensor_value.
		assertEquals(1000, prefs().getInt("saved_sensor_value", 0));
	}

	@Test
	public void brightnessFollowsTheCurveAndTheExtras() throws Exception {
		Auto_Brightness_Service service = start();
		// Points are lux then brightness; 50 lux sits halfway between the first two points, giving
		// 60.
		service.curvePoints.parseCurve("Pt: 0 10;Pt: 100 110;Pt: 1000 250");
		// With both extra types at 0 the curve value passes through unaltered.
		service.settings.extraType = service.settings.extraTypePerm = 0;
		assertEquals(60, service.getBrightnessFromLux(50), 0.01);
		assertEquals(110, service.getBrightnessFromLux(100), 0.01);
		assertEquals("the last point beyond the curve", 250, service.getBrightnessFromLux(9000), 0.01);
		service.settings.extraTypePerm = 2;
		service.settings.extraPercentPerm = 10;
		// Type 2 adds 10 % of 255 (25.5) to 250, which exceeds 255 and is clamped.
		assertEquals("clamped to 255", 255, service.getBrightnessFromLux(9000), 0.01);
		// lastBrightness holds the curve value from before the extras.
		assertEquals("without the extras", 250, service.lastBrightness, 0.01);
		service.curvePoints.clear();
		assertEquals(40, service.getBrightnessFromLux(50), 0.01);

		// Type 1 adds a percentage of the value itself (100 + 20 = 120), and a negative percentage
		// subtracts.
		assertEquals(120, service.applyExtraBrightness(100, true, 1, 20), 0.01);
		assertEquals(80, service.applyExtraBrightness(100, true, 1, -20), 0.01);
		// Type 2 adds the percentage of 255 instead (100 + 51), and type 3 adds both (100 + 20 +
		// 51 = 171).
		assertEquals(151, service.applyExtraBrightness(100, true, 2, 20), 0.01);
		assertEquals(171, service.applyExtraBrightness(100, true, 3, 20), 0.01);
		// The second argument is the charging flag; with it false, or with type 0, the value is
		// unchanged.
		assertEquals("only while charging", 100, service.applyExtraBrightness(100, false, 3, 20), 0.01);
		assertEquals(100, service.applyExtraBrightness(100, true, 0, 20), 0.01);
	}

	@Test
	public void settingsSurviveASaveAndKeepProfiles() {
		LuxCurve curve = new LuxCurve(context);
		BrightnessSettings settings = new BrightnessSettings(context, curve);
		assertEquals("a fresh install excludes the installer and the lock screen",
				",com.android.packageinstaller,com.talvenex.lock_screen,", settings.excludedApps);
		// In memory the excluded list is wrapped in commas; saveSettings stores it bare, and
		// loading wraps it again.
		settings.excludedApps = ",a.b,c.d,";
		settings.sensitivityJitter = 7;
		settings.superdimThreshold = 0.29f;
		settings.autoEnabled = true;
		settings.saveSettings();
		assertEquals("a.b,c.d", prefs().getString("excluded_apps", ""));
		// screen_touch written as text must still load as the int 12.
		prefs().edit().putString("screen_touch", "12").commit();
		settings.setSavedSensorValue(300);

		BrightnessSettings loaded = new BrightnessSettings(context, new LuxCurve(context));
		assertFalse("a complete stored set loads without another save", loaded.defaultsNeeded);
		assertEquals(",a.b,c.d,", loaded.excludedApps);
		assertEquals(7, loaded.sensitivityJitter);
		assertEquals(0.29f, loaded.superdimThreshold, 0.0001);
		assertTrue(loaded.autoEnabled);
		assertEquals("a number stored as text", 12, loaded.screenTouch);

		curve.parseCurve("Pt: 0 10;Pt: 100 50");
		// Profiles are keyed by name: the second save of Night replaces the first, so two remain,
		// and the first holds the last Night curve.
		settings.saveProfile("Night");
		curve.parseCurve("Pt: 0 20;Pt: 100 90");
		settings.saveProfile("Day");
		settings.selectProfile("Night");
		curve.parseCurve("Pt: 0 5;Pt: 100 40");
		settings.saveProfile("Night");
		loaded.loadSettings();
		assertEquals(2, loaded.profiles.size());
		// serialize writes lux with four decimals and brightness as an integer.
		assertEquals("Pt: 0.0000 5;Pt: 100.0000 40;", loaded.profiles.get(0).data);
		// Activating copies the profile into the curve, resets the selection to −1 and stores the
		// curve as active_graph.
		settings.activateProfile("Day");
		assertEquals("Pt: 0.0000 20;Pt: 100.0000 90;", curve.serialize());
		assertEquals(-1, settings.selectedProfileIndex);
		assertEquals(curve.serialize(), prefs().getString("active_graph", ""));
		settings.selectProfile("Day");
		settings.removeSelectedProfile();
		loaded.loadSettings();
		assertEquals(1, loaded.profiles.size());
		assertEquals("Night", loaded.profiles.get(0).name);
	}
}
