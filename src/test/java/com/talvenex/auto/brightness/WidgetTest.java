/*
 * Covers the broadcast receivers, the home-screen widget and the WidgetDialog activity.
 * serviceStartedBy hands an action straight to a receiver's onReceive and returns the next
 * started-service intent after asserting that it targets Auto_Brightness_Service. The widget test
 * places a widget through ShadowAppWidgetManager and rereads its views after each update. The
 * dialog test runs first without the purchase, then with saved profiles and taskerBought set.
 * Last, it starts the service so statistics can be built from stored graph data.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		Harness.reset();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call takes one intent from the started-service queue, so every action passed here must
	 * start exactly one service.
	 */
	private Intent serviceStartedBy(android.content.BroadcastReceiver receiver, String action) {
		receiver.onReceive(context, new Intent(action));
		Intent started = app.getNextStartedService();
		assertEquals(Auto_Brightness_Service.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void systemEventsBecomeServiceCommands() {
		Auto_Brightness_Receiver receiver = new Auto_Brightness_Receiver();
		assertTrue(serviceStartedBy(receiver, Intent.ACTION_SCREEN_OFF).getBooleanExtra("screen_off", false));
		assertTrue(serviceStartedBy(receiver, Intent.ACTION_SCREEN_ON).getBooleanExtra("screen_on", false));
		assertTrue(serviceStartedBy(receiver, Intent.ACTION_POWER_CONNECTED).getBooleanExtra("power_on", false));
		assertTrue(serviceStartedBy(receiver, Intent.ACTION_POWER_DISCONNECTED).getBooleanExtra("power_off", false));
		// Boot completion is passed on as screen_on.
		assertTrue(serviceStartedBy(receiver, Intent.ACTION_BOOT_COMPLETED).getBooleanExtra("screen_on", false));
	}

	@Test
	public void widgetShowsAndSwitchesAutomaticBrightness() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// placing the widget sends it the update
		int id = widgets.createWidget(WidgetReceiver.class, R.layout.widget_layout);
		WidgetReceiver receiver = new WidgetReceiver();
		assertArrayEquals(new int[]{id}, app.getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		TextView onOff = widgets.getViewFor(id).findViewById(R.id.widget_auto_onoff);
		assertEquals(context.getString(R.string.off), onOff.getText().toString());

		// ONOFF sets enable_auto and redraws the widget text to on.
		receiver.onReceive(context, new Intent("com.talvenex.auto.brightness.ONOFF").putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		assertTrue(prefs().getBoolean("enable_auto", false));
		onOff = widgets.getViewFor(id).findViewById(R.id.widget_auto_onoff);
		assertEquals(context.getString(R.string.on), onOff.getText().toString());

		assertTrue(serviceStartedBy(receiver, "com.talvenex.auto.brightness.NOTIFICATION_CONFIRM").getBooleanExtra("notification_confirm", false));
		// CANCEL sends notification_confirm false; the default of true proves the extra is
		// present.
		assertFalse(serviceStartedBy(receiver, "com.talvenex.auto.brightness.NOTIFICATION_CANCEL").getBooleanExtra("notification_confirm", true));
		// P07 becomes a brightness fraction of 7/15.
		assertEquals(7 / 15f, serviceStartedBy(receiver, "com.talvenex.auto.brightness.NOTIFICATION_P07").getFloatExtra("notification_setbrightness", 0), 0.0001);
	}

	@Test
	public void widgetDialogPicksProfilesAndShowsStatisticsOnlyWhenBought() throws Exception {
		Intent profile = new Intent("com.talvenex.auto.brightness.WIDGET_PROFILE");
		WidgetDialog unpaid = Robolectric.buildActivity(WidgetDialog.class, profile).setup().get();
		// Without the purchase no dialog opens, and the store is started with runStore.
		assertNull(Harness.dialog());
		assertTrue(shadowOf(unpaid).getNextStartedActivity().getBooleanExtra("runStore", false));

		LuxCurve curve = new LuxCurve(context);
		BrightnessSettings settings = new BrightnessSettings(context, curve);
		curve.parseCurve("Pt: 0 7;Pt: 100 70");
		settings.saveProfile("Reading");
		curve.parseCurve("Pt: 0 9;Pt: 100 90");
		settings.saveProfile("Movie");
		StorePurchases.taskerBought = true;
		Robolectric.buildActivity(WidgetDialog.class, profile).setup();
		Dialog picker = Harness.dialog();
		assertTrue(Harness.texts(picker).contains("Reading"));
		android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(R.id.dialog_list)).getChildAt(0);
		// The first list entry is Reading, the first profile saved, and picking it writes its
		// curve to active_graph.
		list.getChildAt(0).performClick();
		assertEquals("Pt: 0.0000 7;Pt: 100.0000 70;", prefs().getString("active_graph", ""));

		// ten recorded brightness values, half below and half above the middle
		prefs().edit().putBoolean("enable_auto", true).putInt("widget_graph_samples", 10).putInt("widget_stats_interval", 50)
				.putString("graph_data", "0,10,10,10,10,10,200,200,200,200,200").commit();
		ShadowSettings.setCanDrawOverlays(true);
		// The service runs with the overlay allowed before the statistics dialog is opened.
		Robolectric.buildService(Auto_Brightness_Service.class, new Intent().putExtra("screen_on", true)).create().startCommand(0, 1);
		Harness.idle(200);
		WidgetDialog stats = Robolectric.buildActivity(WidgetDialog.class, new Intent("com.talvenex.auto.brightness.WIDGET_STATS")).setup().get();
		Harness.idle(100);
		String table = Harness.texts(stats.getWindow().getDecorView());
		assertTrue(table, table.contains("0% - 50%\n50.00%\n50% - 100%\n50.00%"));
	}
}
