package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenex.library.TaskScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app the way Android does and resets the state that outlives a test.
 */
public class Harness {
	ActivityController<Auto_Brightness> controller;
	ServiceController<Auto_Brightness_Service> serviceController;

	public static void reset() throws Exception {
		Auto_Brightness_Service.instance = null;
		BrightnessSettings.initialLastAppVersion = null;
		StorePurchases.taskerBought = false;
		Field pending = TaskScheduler.class.getDeclaredField("pendingTasks");
		pending.setAccessible(true);
		synchronized (pending.get(null)) {
			((List<?>) pending.get(null)).clear();
		}
	}

	/** Launches Auto_Brightness; the service it starts is created before it connects. */
	public Auto_Brightness launch(Intent intent) throws Exception {
		reset();
		controller = Robolectric.buildActivity(Auto_Brightness.class, intent).create();
		Intent service = shadowOf(controller.get()).getNextStartedService();
		serviceController = Robolectric.buildService(Auto_Brightness_Service.class, service).create().startCommand(0, 1);
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		idle(600);
		return controller.get();
	}

	public Auto_Brightness launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/** Lets the main looper and the scheduler's threads run for about ms milliseconds. */
	public static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms; i += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Gives the device a sensor; call before launch, since the settings look for it on load. */
	static Sensor addSensor(int type, float maxRange) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setMaximumRange(maxRange);
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(sensor);
		return sensor;
	}

	/** Delivers a reading the way the sensor does, to every registered listener. */
	static void sense(Sensor sensor, float value) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** All texts shown under view, joined by newlines. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static String texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}
}
