/*
 * Drives the main activity under Robolectric through Harness, covering drawer navigation, the
 * first-run wizard, the change log after an upgrade and the graph editor. Results are read from
 * the default SharedPreferences, the dialog on screen, the views and the intents the activity
 * starts, with Harness.idle between steps that post work.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.RadioButton;

import com.google.android.material.navigation.NavigationView;
import com.talvenex.library.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoBrightnessTest {
	private final Harness harness = new Harness();

	@Test
	public void launchShowsTheMainScreenInTheDrawerLayout() throws Exception {
		Auto_Brightness activity = harness.launch();
		assertTrue(activity.getCurrentFragment() instanceof MainFragment);
		assertEquals(8, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// A fresh test has no stored preferences, so launch opens the drawer; each toggle needs
		// settle to finish the slide before the drawer's state is read.
		assertTrue("first run opens the drawer as a hint", drawer.isDrawerVisible(Gravity.START));
		activity.drawerController.toggleDrawer();
		settle(drawer);
		assertFalse(drawer.isDrawerVisible(Gravity.START));
		activity.drawerController.toggleDrawer();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		// Entry 3 fires a view intent for the manual's address instead of showing a fragment;
		// entries 6 and 7 switch fragments, so the test idles before reading their texts.
		activity.drawerController.selectItem(3);
		Intent manual = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals(activity.getString(R.string.www_manual), manual.getDataString());

		activity.drawerController.selectItem(6);
		Harness.idle(200);
		assertTrue(Harness.texts(activity.getCurrentFragment().getView()).contains(activity.getString(R.string.change_log)));

		activity.drawerController.selectItem(7);
		Harness.idle(200);
		assertTrue(Harness.texts(activity.getCurrentFragment().getView()).contains(activity.getString(R.string.app_name) + " 3.5"));
		activity.findViewById(R.id.graphedit_blog).performClick();
		assertEquals(activity.getString(R.string.www_homepage), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void wizardRunsOnFirstStartAndStoresEachPage() throws Exception {
		Auto_Brightness activity = harness.launch();
		// Unlike the other tests, this one stores no wizard_ran key, so launch starts the wizard;
		// each positive press moves to the next page.
		Dialog page = Harness.dialog();
		assertTrue(Harness.texts(page).contains(activity.getString(R.string.wizard_intro)));
		page.findViewById(R.id.dialog_positive).performClick();
		Harness.idle(200);
		page = Harness.dialog();
		assertTrue(Harness.texts(page).contains(activity.getString(R.string.wizard_brightness)));
		page.findViewById(R.id.dialog_positive).performClick();
		Harness.idle(200);

		page = Harness.dialog();
		assertTrue(Harness.texts(page).contains(activity.getString(R.string.wizard_sensitivity)));
		// the page stores its default (medium) at once; checking "high" stores that
		assertEquals(5, prefs().getInt("sensitivity_jitter", -1));
		((RadioButton) page.findViewById(0)).setChecked(true);
		// The radio button with id 0 is the high choice: it stores a jitter of 2, a 750 ms
		// averaging time and an avg_down of 0.
		assertEquals(2, prefs().getInt("sensitivity_jitter", -1));
		assertEquals(750, prefs().getInt("sensitivity_avg_time", -1));
		assertEquals(0, prefs().getInt("sensitivity_avg_down", -1));

		// The negative button goes back to the brightness page. The loop then presses positive up
		// to 12 times until the done page shows, and pressing positive there leaves the controller
		// holding a different activity from the one launched.
		page.findViewById(R.id.dialog_negative).performClick();
		Harness.idle(200);
		assertTrue(Harness.texts(Harness.dialog()).contains(activity.getString(R.string.wizard_brightness)));
		for (int i = 0; i < 12 && !Harness.texts(Harness.dialog()).contains(activity.getString(R.string.done)); i++) {
			Harness.dialog().findViewById(R.id.dialog_positive).performClick();
			Harness.idle(200);
		}
		Harness.dialog().findViewById(R.id.dialog_positive).performClick();
		Harness.idle(200);
		assertNotSame(activity, harness.controller.get());
	}

	@Test
	public void changeLogShowsOnceAfterAnUpgrade() throws Exception {
		// A stored version of 80, with the wizard marked done, makes launch show the change log in
		// place of the wizard; once the log is closed, a second showStartupDialogs shows nothing.
		prefs().edit().putInt("last_app_ver", 80).putInt("wizard_ran", 1).commit();
		Auto_Brightness activity = harness.launch();
		Dialog log = Harness.dialog();
		assertTrue(Harness.texts(log).contains(activity.getString(R.string.change_log)));
		log.findViewById(R.id.dialog_positive).performClick();
		Harness.idle(200);
		assertFalse(Harness.dialog().isShowing());
		activity.showStartupDialogs();
		Harness.idle(200);
		assertFalse(Harness.dialog().isShowing());
	}

	@Test
	public void graphEditAppliesAValidCurveOnly() throws Exception {
		prefs().edit().putInt("wizard_ran", 1).commit();
		Auto_Brightness activity = harness.launch();
		activity.drawerController.selectItem(2);
		Harness.idle(200);
		android.widget.TextView edit = activity.findViewById(R.id.graphedit_edit);
		// The editor starts with the service's curve, one point per line where the serialized form
		// uses semicolons.
		assertEquals(activity.service.curvePoints.serialize().replace(";", "\n"), edit.getText().toString());

		// A curve from 0 to 15000 is applied, reserialized with four decimals and stored as
		// active_graph; the next curve, from 10 to 500, is refused with graph_edit_err_0 and the
		// stored curve stays as it was.
		edit.setText("Pt: 0 20\nPt: 500 120\nPt: 15000 255");
		activity.findViewById(R.id.graphedit_buttonok).performClick();
		assertEquals("Pt: 0.0000 20;Pt: 500.0000 120;Pt: 15000.0000 255;", activity.service.curvePoints.serialize());
		assertEquals(activity.service.curvePoints.serialize(), prefs().getString("active_graph", ""));
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.graphedit_warning).getVisibility());

		edit.setText("Pt: 10 20\nPt: 500 120");
		activity.findViewById(R.id.graphedit_buttonok).performClick();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.graphedit_warning).getVisibility());
		assertEquals(activity.getString(R.string.graph_edit_err_0), ((android.widget.TextView) activity.findViewById(R.id.graphedit_warning)).getText().toString());
		assertEquals("Pt: 0.0000 20;Pt: 500.0000 120;Pt: 15000.0000 255;", activity.service.curvePoints.serialize());

		// before the service is bound OK applies nothing
		Auto_Brightness_Service service = activity.service;
		// The local reference keeps the old service, so its curve can still be checked after the
		// field is cleared.
		activity.service = null;
		edit.setText("Pt: 0 30\nPt: 500 130");
		activity.findViewById(R.id.graphedit_buttonok).performClick();
		assertEquals("Pt: 0.0000 20;Pt: 500.0000 120;Pt: 15000.0000 255;", service.curvePoints.serialize());
	}

	/** Runs the drawer's slide animation, which Robolectric does not draw. */
	private static void settle(DrawerLayout drawer) {
		// 40 steps of 20 ms give the slide 800 ms of looper time, with computeScroll moving the
		// drawer after each step.
		for (int i = 0; i < 40; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
