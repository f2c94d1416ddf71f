/*
 * Exercises the shared library classes inside the app: Prefs type conversion and batched edits,
 * TaskScheduler timing and abort, Permission registration and its rationale dialog, DialogWrapper
 * callbacks, and the accessibility snackbar task. The tests that need an activity start one
 * through Harness, which also clears the static state left behind by earlier tests. Dialog
 * contents are checked by collecting every text under the dialog's decor view.
 */
package com.talvenex.auto.brightness;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvenex.library.DialogWrapper;
import com.talvenex.library.Prefs;
import com.talvenex.library.SnackScheduleTask;
import com.talvenex.library.TaskScheduler;
import com.talvenex.library.device.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * One Harness per test instance keeps the launched activity's controllers for that test.
	 */
	private final Harness harness = new Harness();

	@Test
	public void prefsConvertStoredTypesAndWriteBatchesTogether() {
		Context context = RuntimeEnvironment.getApplication();
		Prefs prefs = new Prefs(context);
		assertTrue(prefs.putInt("widget_color", 1));
		assertFalse("same value is no change", prefs.putInt("widget_color", 1));
		// A stored int reads as a boolean that is true when the int is non-zero. The numbers 1 and
		// 0 give true and false here.
		assertTrue("an int reads as a boolean", prefs.getBoolean("widget_color"));
		prefs.putInt("widget_color", 0);
		assertFalse(prefs.getBoolean("widget_color"));
		prefs.putString("screen_touch", "12");
		assertEquals("text reads as a number", 12, prefs.getInt("screen_touch"));
		// Text that doesn't parse as a number reads as 0.
		prefs.putString("screen_touch", "x");
		assertEquals(0, prefs.getInt("screen_touch"));
		// A registered default answers for a key that has never been written.
		Prefs.setDefault("test_default", 7);
		assertEquals(7, prefs.getInt("test_default"));
		assertEquals("", prefs.getString("missing"));

		// Between startEdit and commitEdit, puts are held back. The default shared preferences
		// still lack "a" until the commit writes both keys.
		prefs.startEdit();
		prefs.putInt("a", 1);
		prefs.putString("b", "two");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("a"));
		prefs.commitEdit();
		assertEquals(1, prefs.getInt("a"));
		assertEquals("two", prefs.getString("b"));
	}

	/**
	 * Synchronized because tasks append from scheduler threads while the test thread reads the
	 * list.
	 */
	static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

	/** Runs once, after delay ms, and notes its name. */
	static class Once extends TaskScheduler.Task {
		private final String name;

		Once(String name, long delay) {
			super(name, delay, false);
			this.name = name;
		}

		@Override
		public void execute() {
			runs.add(name);
			throw new TaskScheduler.TaskAbortException();
		}
	}

	/**
	 * A separate subclass, so the test can look the task up by class after it has run.
	 */
	static class Late extends Once {
		Late() {
			super("late", 300);
		}
	}

	@Test
	public void schedulerRunsTasksInTimeOrderAndAbortEndsThem() throws Exception {
		// reset empties the static pending list, so tasks left over from other tests can't run in
		// between.
		Harness.reset();
		runs.clear();
		TaskScheduler.start();
		// The late task is created first, so the run order must come from the delays (300 ms
		// against 50 ms), not from creation order.
		new Late();
		new Once("early", 50);
		// Polls for up to 40 × 50 ms = 2 s for both runs. The extra 400 ms lets any unwanted
		// second run show up in the list.
		for (int i = 0; i < 40 && runs.size() < 2; i++)
			Thread.sleep(50);
		Thread.sleep(400);
		assertEquals(List.of("early", "late"), runs);
		assertNull(TaskScheduler.findTask(Late.class));
	}

	/**
	 * Every instance reports the same permission name, so a second registration merges into the
	 * first.
	 */
	static class TestPermission extends Permission {
		TestPermission() {
			super(false);
		}

		@Override
		public String getPermissionName() {
			return "test.permission.SAMPLE";
		}
	}

	@Test
	public void permissionsMergeTheirTextsAndTheRationaleListsThem() throws Exception {
		Auto_Brightness activity = harness.launch();
		TestPermission first = new TestPermission();
		// The two registrations share use_cameras_permission, so the merged rationale has three
		// distinct texts, not four.
		Permission.register(first, new Integer[]{R.string.adjust_screen_brightness, R.string.use_cameras_permission});
		Permission.register(new TestPermission(), new Integer[]{R.string.use_cameras_permission, R.string.screen_on});
		assertTrue(Permission.find("test.permission.SAMPLE") == first);
		first.showRationale();
		Harness.idle(200);
		String message = Harness.texts(Harness.dialog());
		// Splitting on the bullet character gives one more piece than there are bullets, so 3
		// bullets means 3 listed texts.
		assertEquals(3, message.split("\u2022").length - 1);
		assertTrue(message.contains(activity.getString(R.string.screen_on)));

		// the texts VABApp registers for writing the system settings
		Harness.dialog().dismiss();
		Permission.find(Manifest.permission.WRITE_SETTINGS).showRationale();
		Harness.idle(200);
		Dialog rationale = Harness.dialog();
		message = Harness.texts(rationale);
		assertTrue(message.contains(activity.getString(R.string.de_activate_system_auto_brightness)));
		assertTrue(message.contains(activity.getString(R.string.support_devices_boost_brightness)));
		assertTrue(message.contains(activity.getString(R.string.permission_important_prompt_note)));
		// The positive button opens the system screen for writing settings and expects a result.
		rationale.findViewById(R.id.dialog_positive).performClick();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// asked for after the activity was collected, the rationale waits for the next activity
		Permission overlay = Permission.find(Manifest.permission.SYSTEM_ALERT_WINDOW);
		// Clearing the private weak reference makes the permission behave as if its activity had
		// been garbage-collected.
		Field attached = Permission.class.getDeclaredField("activityRef");
		attached.setAccessible(true);
		((WeakReference<?>) attached.get(null)).clear();
		overlay.showRationale();
		Permission.attach(activity);
		overlay.showRationale();
		Harness.idle(200);
		assertTrue(Harness.texts(Harness.dialog()).contains(activity.getString(R.string.adjust_screen_brightness)));
	}

	@Test
	public void dialogWrapperHandsTheChosenRowToItsCallbacks() throws Exception {
		Auto_Brightness activity = harness.launch();
		final int[] chosen = {-2};
		final boolean[] negative = {false};
		DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(activity);
		builder.setTitle("Title").setMessage("Message");
		builder.setItems(new String[]{"zero", "one", "two"}, -1, new DialogWrapper.ItemCallback() {
			@Override
			public boolean onItemSelected(Dialog dialog, int index) {
				return index == 1;
			}
		});
		builder.setPositiveButton("Yes", new DialogWrapper.ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				// selectedIndex is the row that the wrapper hands to its button callbacks.
				chosen[0] = selectedIndex;
				return true;
			}
		});
		builder.setNegativeButton("No", new DialogWrapper.ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				negative[0] = true;
				// Returning false asks the wrapper to keep the dialog open.
				return false;
			}
		});
		builder.show();
		Harness.idle(200);
		Dialog dialog = Harness.dialog();
		String texts = Harness.texts(dialog);
		for (String text : new String[]{"Title", "Message", "zero", "two", "Yes", "No"})
			assertTrue(text, texts.contains(text));
		dialog.findViewById(R.id.dialog_negative).performClick();
		assertTrue(negative[0]);
		assertTrue("a callback returning false keeps the dialog", dialog.isShowing());

		// The rows sit in a RecyclerView that is the first child of the list container.
		RecyclerView list = (RecyclerView) ((ViewGroup) dialog.findViewById(R.id.dialog_list)).getChildAt(0);
		// Row 0 is refused by the item callback, so the positive callback must not run.
		list.getChildAt(0).performClick();
		assertEquals("row 0 is not confirmed by the item callback", -2, chosen[0]);
		// Row 1 is accepted: the positive callback receives index 1 and the dialog closes.
		list.getChildAt(1).performClick();
		assertEquals(1, chosen[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void accessibilityReminderShowsAsSnackbar() throws Exception {
		Auto_Brightness activity = harness.launch();
		// Selects drawer item 0, which the test expects to schedule the snackbar reminder task.
		activity.drawerController.selectItem(0);
		Harness.idle(100);
		// Runs the task at once instead of waiting for its delay.
		TaskScheduler.findTask(SnackScheduleTask.class).execute();
		Harness.idle(300);
		String texts = Harness.texts(activity.getWindow().getDecorView());
		assertTrue(texts.contains(activity.getString(R.string.accessibility_disabled)));
		assertTrue(texts.contains(activity.getString(R.string.go_to_settings_page)));
	}
}
