/*
 * Tests the automation plugin interface. LocaleSetting screens are opened through manifest
 * aliases, and each one answers with a result intent that holds a settings bundle and a short
 * blurb. A receiver handles fire-setting broadcasts by writing preferences. It answers condition
 * queries with result codes, which need a running service to get any answer except "unknown".
 * setUp clears the static service, purchase and scheduler state, so each test starts unbought and
 * without a service.
 */
package com.talvenex.auto.brightness;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.tasks.SensorInterpolatorTask;
import com.talvenex.library.TaskScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * The extra keys of the plugin protocol: the settings bundle and the human-readable blurb.
	 */
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Harness.reset();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Opens the edit screen the way the automation app does, through an alias. */
	private ShadowActivity edit(String alias) {
		Intent intent = new Intent().setComponent(new ComponentName(context, "com.talvenex.auto.brightness" + alias));
		return shadowOf(Robolectric.buildActivity(LocaleSetting.class, intent).setup().get());
	}

	/**
	 * Each plugin dialog puts its controls in one group inside the custom view container.
	 */
	private static ViewGroup custom(Dialog dialog) {
		return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_custom_view)).getChildAt(0);
	}

	@Test
	public void editScreensReturnTheirBundles() throws Exception {
		ShadowActivity preset = edit(".LocaleSetting_preset");
		assertTrue(Harness.texts(Harness.dialog()).contains(context.getString(R.string.no_profiles_stored)));
		LuxCurve curve = new LuxCurve(context);
		// Saves a profile from a fresh curve, so the preset screen has a row to pick.
		new BrightnessSettings(context, curve).saveProfile("Evening");
		preset = edit(".LocaleSetting_preset");
		ViewGroup list = (ViewGroup) ((ViewGroup) Harness.dialog().findViewById(R.id.dialog_list)).getChildAt(0);
		list.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, preset.getResultCode());
		Bundle bundle = preset.getResultIntent().getBundleExtra(BUNDLE);
		assertEquals("profile", bundle.getString("setName"));
		assertEquals("Evening", bundle.getString("profile"));
		assertEquals("Evening", preset.getResultIntent().getStringExtra(BLURB));

		// Without the purchase flag, the toggle screen only starts an activity with runStore set,
		// and opens no new dialog.
		Dialog shown = Harness.dialog();
		ShadowActivity unpaid = edit(".LocaleSetting");
		assertTrue(unpaid.getNextStartedActivity().getBooleanExtra("runStore", false));
		assertSame("the toggle screen stays closed", shown, Harness.dialog());

		StorePurchases.taskerBought = true;
		ShadowActivity toggle = edit(".LocaleSetting");
		((CompoundButton) custom(Harness.dialog()).getChildAt(0)).setChecked(true);
		Harness.dialog().findViewById(R.id.dialog_positive).performClick();
		bundle = toggle.getResultIntent().getBundleExtra(BUNDLE);
		assertEquals("enable_auto", bundle.getString("setName"));
		assertTrue(bundle.getBoolean("enable_auto"));
		assertEquals(context.getString(R.string.Enjoying_Auto_Brightness), toggle.getResultIntent().getStringExtra(BLURB));

		ShadowActivity number = edit(".LocaleSetting_change_sensitivity");
		((EditText) custom(Harness.dialog()).getChildAt(0)).setText("15");
		Harness.dialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(15, number.getResultIntent().getBundleExtra(BUNDLE).getInt("sensitivity_jitter"));
		assertEquals(String.format(context.getString(R.string.sensitivity_jitter_summary), 15), number.getResultIntent().getStringExtra(BLURB));

		// Checking graphedit_buttonok selects "above". The seek bar's progress becomes the lux
		// threshold.
		ShadowActivity threshold = edit(".LocaleCondition_lux");
		ViewGroup controls = custom(Harness.dialog());
		((RadioGroup) controls.getChildAt(0)).check(R.id.graphedit_buttonok);
		((SeekBar) controls.getChildAt(1)).setProgress(200);
		Harness.dialog().findViewById(R.id.dialog_positive).performClick();
		bundle = threshold.getResultIntent().getBundleExtra(BUNDLE);
		assertEquals("lux", bundle.getString("setName"));
		assertTrue(bundle.getBoolean("lux_above"));
		assertEquals(200, bundle.getInt("lux_value"));
		assertEquals("above 200 " + context.getString(R.string.unit_lux), threshold.getResultIntent().getStringExtra(BLURB).toString());

		// Cancelling sets RESULT_CANCELED and leaves no result intent.
		ShadowActivity cancelled = edit(".LocaleCondition_screen_on");
		Harness.dialog().findViewById(R.id.dialog_negative).performClick();
		assertEquals(Activity.RESULT_CANCELED, cancelled.getResultCode());
		assertNull(cancelled.getResultIntent());
	}

	/**
	 * The short idle lets the receiver handle the broadcast before the test reads preferences.
	 */
	private void fire(Bundle bundle) throws InterruptedException {
		context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
		Harness.idle(50);
	}

	private int query(Bundle bundle) throws InterruptedException {
		final int[] result = {0};
		// The final receiver reads the code that the plugin's receiver set. The initial code is 0,
		// so 0 means nothing answered.
		context.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").putExtra(BUNDLE, bundle),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultCode();
					}
				}, null, 0, null, null);
		Harness.idle(50);
		return result[0];
	}

	/**
	 * Takes key and value pairs, so the count must be even. Boolean and Integer values get their
	 * own put calls, and anything else is cast to String.
	 */
	private static Bundle bundle(String name, Object... pairs) {
		Bundle bundle = new Bundle();
		bundle.putString("setName", name);
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean)
				bundle.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else if (pairs[i + 1] instanceof Integer)
				bundle.putInt((String) pairs[i], (Integer) pairs[i + 1]);
			else
				bundle.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		return bundle;
	}

	@Test
	public void receiverFiresSettingsAndAnswersConditions() throws Exception {
		fire(bundle("enable_auto", "enable_auto", true));
		assertTrue(prefs().getBoolean("enable_auto", false));
		fire(bundle("enable_lux", "enable_lux", false));
		assertFalse(prefs().getBoolean("enable_lux", true));
		fire(bundle("sensitivity_jitter", "sensitivity_jitter", 25));
		assertEquals(25, prefs().getInt("sensitivity_jitter", 0));
		LuxCurve curve = new LuxCurve(context);
		BrightnessSettings settings = new BrightnessSettings(context, curve);
		// The Cinema points are saved as a profile. Loading preset 1 and saving it then overwrites
		// the active graph, so firing the profile must bring those points back.
		curve.parseCurve("Pt: 0 3;Pt: 50 30");
		settings.saveProfile("Cinema");
		curve.loadPreset(1);
		settings.saveActiveGraph();
		fire(bundle("profile", "profile", "Cinema"));
		assertEquals("Pt: 0.0000 3;Pt: 50.0000 30;", prefs().getString("active_graph", ""));

		// No service instance exists yet, so the receiver answers 18, unknown.
		assertEquals("no service to ask: unknown", 18, query(bundle("lux", "lux_above", true, "lux_value", 300)));
		ShadowSettings.setCanDrawOverlays(true);
		// The service starts with the screen_on extra set, which the screen condition reads.
		Auto_Brightness_Service service = Robolectric.buildService(Auto_Brightness_Service.class,
				new Intent().putExtra("screen_on", true)).create().startCommand(0, 1).get();
		// The 500 ms interpolator would re-read the empty history over the lux set here.
		TaskScheduler.cancelTasksOf(SensorInterpolatorTask.class);
		// 500 lux is above the 300 threshold, so "above" is met (16) and "below" is not (17).
		service.sensorLux = 500;
		// Clearing started services means the next one seen is the service that the query itself
		// starts, tagged with the lux condition's alias.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		assertEquals(16, query(bundle("lux", "lux_above", true, "lux_value", 300)));
		assertEquals(".LocaleCondition_lux", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("locale"));
		assertEquals(17, query(bundle("lux", "lux_above", false, "lux_value", 300)));
		assertEquals(16, query(bundle("screen_on", "screen_on", true)));
		assertEquals("Off is not met while the screen is on", 17, query(bundle("screen_on", "screen_on", false)));
		service.screenOn = false;
		assertEquals(17, query(bundle("screen_on", "screen_on", true)));
		assertEquals("Off is met while the screen is off", 16, query(bundle("screen_on", "screen_on", false)));
	}
}
