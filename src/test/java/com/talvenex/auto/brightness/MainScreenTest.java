/*
 * Drives one long session on the main screen. Each step builds on the state that the previous step
 * leaves behind, so the order of the steps matters. The activity is launched with the wizard
 * marked as done and a light sensor present. The test then turns auto brightness on, feeds a
 * sensor reading and reads the shown values. Next it drags a point on the graph and applies or
 * rejects it. Finally it saves, activates and deletes profiles, and changes options in the
 * developer dialog.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Unlike the curve test, the event goes through dispatchTouchEvent, so the view's touch
	 * handling runs as it would on a device.
	 */
	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
	}

	@Test
	public void screenFollowsTheServiceAndEditsTheCurveAndProfiles() throws Exception {
		// With the wizard marked as run, the launch shows MainFragment instead of the wizard.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("wizard_ran", 1).commit();
		// Added before launch because the settings look for the sensor when they load; 10000
		// becomes the shown maximum.
		Sensor light = Harness.addSensor(Sensor.TYPE_LIGHT, 10000);
		Auto_Brightness activity = new Harness().launch();
		Auto_Brightness_Service service = activity.service;
		MainFragment main = (MainFragment) activity.getCurrentFragment();

		CompoundButton auto = activity.findViewById(R.id.switch_ab);
		auto.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_auto", false));
		Harness.sense(light, 300);
		Harness.idle(100);
		// The lux text shows the reading over the sensor's maximum range.
		assertEquals("300 / 10000", ((TextView) activity.findViewById(R.id.lux_value)).getText().toString());
		// Brightness is shown as a truncated percentage, so 255 shows as 100.
		assertEquals(String.valueOf((int) (service.brightness / 2.55f)), ((TextView) activity.findViewById(R.id.brightness_value)).getText().toString());

		// dragging the lux handle selects a point that apply keeps
		Graph graph = activity.findViewById(R.id.graph);
		// The same grid as the Graph test: 110.5 units across, and a handle at its log position
		// plus half a unit.
		float tabX = graph.getWidth() * (100 * (float) Math.log(graph.lux) / (float) Math.log(graph.maxLux) + 0.5f) / 110.5f;
		// The lux handle row sits 75.5 units down a 77.5-unit height.
		float tabY = graph.getHeight() * 75.5f / 77.5f;
		touch(graph, MotionEvent.ACTION_DOWN, tabX, tabY);
		// A move of width/20 is about 5.5 units, which is far enough to select a new point.
		touch(graph, MotionEvent.ACTION_MOVE, tabX + graph.getWidth() / 20f, tabY);
		touch(graph, MotionEvent.ACTION_UP, tabX + graph.getWidth() / 20f, tabY);
		assertNotEquals(-1, main.currentCurve.findSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.point_apply_reject).getVisibility());
		// Applying keeps the point and clears the selection. It also marks the preset as custom
		// and stores the service's curve under active_graph.
		activity.findViewById(R.id.point_apply).performClick();
		assertEquals(-1, main.currentCurve.findSelected());
		assertEquals(activity.getString(R.string.preset_custom), service.settings.preset);
		assertEquals(service.curvePoints.serialize(), PreferenceManager.getDefaultSharedPreferences(activity).getString("active_graph", ""));

		// and reject drops
		String kept = main.currentCurve.serialize();
		touch(graph, MotionEvent.ACTION_DOWN, tabX, tabY);
		touch(graph, MotionEvent.ACTION_UP, tabX - graph.getWidth() / 20f, tabY);
		assertNotEquals(-1, main.currentCurve.findSelected());
		activity.findViewById(R.id.point_reject).performClick();
		assertEquals(kept, main.currentCurve.serialize());

		// saving a profile adds a button that activates it; deleting removes it
		activity.findViewById(R.id.preset_new).performClick();
		Harness.idle(200);
		Dialog save = Harness.dialog();
		((EditText) ((android.view.ViewGroup) save.findViewById(R.id.dialog_custom_view)).getChildAt(0)).setText("Home");
		save.findViewById(R.id.dialog_positive).performClick();
		LinearLayout presets = activity.findViewById(R.id.presets_layout);
		// The new profile's button comes first in the presets row.
		assertEquals(2, presets.getChildCount());
		Button home = (Button) presets.getChildAt(0);
		assertEquals("Home", home.getText().toString());
		// Loads a different preset first, so the click must restore the saved points.
		service.curvePoints.loadPreset(3);
		home.performClick();
		assertEquals(kept, service.curvePoints.serialize());

		// The menu is opened directly with the profile button as its anchor, and delete is chosen
		// through the popup's click listener.
		main.presetMenu.showPresetMenu(null, home, null);
		ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.profile_context_delete));
		assertEquals(1, presets.getChildCount());
		assertEquals(0, service.settings.profiles.size());
		// the next new profile is added, not written over the deleted one
		activity.findViewById(R.id.preset_new).performClick();
		Harness.idle(200);
		save = Harness.dialog();
		((EditText) ((android.view.ViewGroup) save.findViewById(R.id.dialog_custom_view)).getChildAt(0)).setText("Work");
		save.findViewById(R.id.dialog_positive).performClick();
		assertEquals(1, service.settings.profiles.size());
		assertEquals("Work", service.settings.profiles.get(0).name);

		auto.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_auto", true));

		// a long press on the proximity value opens the developer dialog, which picks the camera driver
		activity.findViewById(R.id.proximity_value).performLongClick();
		Harness.idle(200);
		Dialog developer = Harness.dialog();
		((CompoundButton) developer.findViewById(R.id.devops_cam_api)).setChecked(true);
		((EditText) developer.findViewById(R.id.devops_log_level)).setText("4");
		// an empty number changes nothing and keeps the dialog open
		int verbosity = com.talvenex.library.TalvenexLog.verbosity;
		// The interval is saved so that the field can be restored once the empty-field case has
		// been checked.
		EditText keepAlive = developer.findViewById(R.id.devops_service_keep_alive);
		String interval = keepAlive.getText().toString();
		keepAlive.setText("");
		developer.findViewById(R.id.dialog_positive).performClick();
		assertTrue(developer.isShowing());
		assertEquals(verbosity, com.talvenex.library.TalvenexLog.verbosity);
		keepAlive.setText(interval);
		developer.findViewById(R.id.dialog_positive).performClick();
		// Confirming switches the service's camera source to the Camera2 driver and sets the log
		// level.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("cam_v2", false));
		assertTrue(service.cameraSensor instanceof Camera2Sensor);
		assertEquals(4, com.talvenex.library.TalvenexLog.verbosity);
		// The log level is static, so it is set back to 3 for the tests that run after this one.
		com.talvenex.library.TalvenexLog.verbosity = 3;

		// before the service is bound the long press opens nothing
		activity.service = null;
		activity.findViewById(R.id.proximity_value).performLongClick();
		Harness.idle(200);
		assertSame(developer, Harness.dialog());
	}
}
