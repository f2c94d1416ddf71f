/*
 * Launches the main activity through Harness with wizard_ran set, opens the settings screen from
 * the drawer and drives its rows as a user would. After each action it checks SharedPreferences
 * and the visible texts. row finds a setting by its title text and climbs to the view whose
 * grandparent is a CollapsibleGroup, and find searches a view tree depth first. clickRow clicks a
 * row, idles and returns Harness.dialog(). Order matters: usage stats are added only after the
 * first excluded-apps click shows the access prompt, and the language change runs last because it
 * replaces the activity.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvenex.auto.brightness.graph.LuxCurve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Harness harness = new Harness();
	private Auto_Brightness activity;

	/** The settings row whose title is the text of titleRes. */
	private View row(int titleRes) {
		// The title must exist under sett_dlg_mainlinear for the climb below to start from a view.
		View title = find(activity.findViewById(R.id.sett_dlg_mainlinear), activity.getString(titleRes));
		View row = title;
		// Climbing until the grandparent is a CollapsibleGroup gives the same level of view for
		// every title, which is what gets clicked or checked for visibility.
		while (!(row.getParent().getParent() instanceof app.list.CollapsibleGroup))
			row = (View) row.getParent();
		return row;
	}

	/**
	 * Depth first, with children in index order: the first TextView whose whole text equals text
	 * wins, and null means no match anywhere below.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static RecyclerView list(Dialog dialog) {
		// The RecyclerView is the first child of the dialog_list container.
		return (RecyclerView) ((ViewGroup) dialog.findViewById(R.id.dialog_list)).getChildAt(0);
	}

	private static View item(Dialog dialog, String text) {
		return find(list(dialog), text);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private Dialog clickRow(int titleRes) throws InterruptedException {
		row(titleRes).performClick();
		Harness.idle(200);
		return Harness.dialog();
	}

	@Test
	public void settingsScreenStoresWhatItsRowsSet() throws Exception {
		prefs().edit().putInt("wizard_ran", 1).commit();
		activity = harness.launch();
		// Drawer item 1 opens the settings screen; the dialog showing after that is dismissed
		// before any row is used.
		activity.drawerController.selectItem(1);
		Harness.idle(300);
		assertEquals("seven titled sections and the links", 8, ((ViewGroup) activity.findViewById(R.id.sett_dlg_mainlinear)).getChildCount());
		Harness.dialog().dismiss();

		// a switch writes its key and its summary follows
		CompoundButton killSystem = (CompoundButton) ((ViewGroup) ((ViewGroup) row(R.string.System_handler)).getChildAt(0)).getChildAt(1);
		killSystem.performClick();
		assertTrue(prefs().getBoolean("kill_sys", false));
		assertTrue(find(row(R.string.System_handler), activity.getString(R.string.System_brightness_handling_off)) != null);

		// the level choice shows the advanced rows at once
		assertEquals(View.GONE, row(R.string.disable_on_sun).getVisibility());
		// Choosing Advanced stores settings_level 1, and the disable-on-sun row, hidden until now,
		// turns visible without reopening the screen.
		Dialog level = clickRow(R.string.settings_displayed);
		item(level, activity.getString(R.string.category_advanced)).performClick();
		assertEquals(1, prefs().getInt("settings_level", 0));
		assertEquals(View.VISIBLE, row(R.string.disable_on_sun).getVisibility());

		// the number dialog stores the converted value; an empty entry stores 0
		Dialog number = clickRow(R.string.screen_touch_recalc);
		((EditText) number.findViewById(com.talvenex.library.IdRes.input)).setText("1");
		number.findViewById(R.id.dialog_positive).performClick();
		assertEquals("clamped to at least 3", 3, prefs().getInt("screen_touch_recalc", 0));
		number = clickRow(R.string.screen_on_override);
		((EditText) number.findViewById(com.talvenex.library.IdRes.input)).setText("");
		number.findViewById(R.id.dialog_positive).performClick();
		assertEquals(0, prefs().getInt("lux_override", -1));
		assertTrue(find(row(R.string.screen_on_override), activity.getString(R.string.screen_on_override_desc0)) != null);

		// the preset choice loads that curve
		Dialog preset = clickRow(R.string.Brightness_preset);
		item(preset, activity.getString(R.string.preset_AMOLED)).performClick();
		Harness.idle(100);
		LuxCurve amoled = new LuxCurve(activity);
		// Preset index 2 is the AMOLED choice; the service's curve must serialize the same as a
		// fresh curve loaded with it.
		amoled.loadPreset(2);
		assertEquals(amoled.serialize(), activity.service.curvePoints.serialize());

		// the app picker needs usage access, then lists the apps and the lock screen
		Dialog access = clickRow(R.string.excluded_apps);
		// Before any usage record exists, the picker shows the usage access prompt instead of the
		// app list.
		assertTrue(Harness.texts(access).contains(activity.getString(R.string.usage_access)));
		access.dismiss();
		long now = System.currentTimeMillis();
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE));
		// One daily usage record ending now is enough for the picker to list apps.
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName("com.example").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
		Dialog apps = clickRow(R.string.excluded_apps);
		Harness.idle(300);
		assertTrue(Harness.texts(apps).contains(activity.getString(R.string.app_name)));
		// the lock screen is excluded from the start
		item(apps, activity.getString(R.string.app_name)).performClick();
		apps.findViewById(R.id.dialog_positive).performClick();
		Harness.idle(100);
		assertEquals("com.talvenex.lock_screen,com.talvenex.auto.brightness", prefs().getString("excluded_apps", ""));
		// OK pressed while the apps are still loading keeps the selection
		row(R.string.excluded_apps).performClick();
		// Running the pending transactions shows the dialog without idling, so OK is pressed
		// before the list has loaded; the stored list comes out sorted by name.
		activity.getSupportFragmentManager().executePendingTransactions();
		Harness.dialog().findViewById(R.id.dialog_positive).performClick();
		Harness.idle(100);
		assertEquals("listed by name", "com.talvenex.auto.brightness,com.talvenex.lock_screen", prefs().getString("excluded_apps", ""));

		// the widget rows stay behind the purchase check
		Dialog before = Harness.dialog();
		row(R.string.widget_samples).performClick();
		Harness.idle(200);
		// The purchase gate starts an activity carrying runStore in place of the number dialog.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertTrue(store.getBooleanExtra("runStore", false));
		assertSame("no number dialog", before, Harness.dialog());

		// the links open the web pages
		row(R.string.Auto_brightness_blog).performClick();
		assertEquals(activity.getString(R.string.www_homepage), shadowOf(activity).getNextStartedActivity().getDataString());

		// the language choice stores the code and recreates the activity in it
		Dialog language = clickRow(R.string.app_language);
		item(language, "Fran\u00e7ais").performClick();
		// After this idle the controller holds a new activity whose first locale is fr, and the
		// language pref is fr.
		Harness.idle(300);
		assertEquals("fr", prefs().getString("language", ""));
		assertNotSame(activity, harness.controller.get());
		assertEquals("fr", harness.controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
