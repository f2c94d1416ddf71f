/*
 * Base activity that builds a toolbar and navigation drawer screen, swaps BaseFragment instances
 * into a content frame, and manages a kiosk mode. onCreate inflates the layout, replaces a
 * non-AppCompat toolbar if needed, creates the DrawerMenuController and registers a receiver for
 * the package's TOP_CHECK broadcast. setKioskMode stores the flag and rewrites brightness. It then
 * either starts lock task (API 21 and later) or sets fullscreen flags and runs root shell
 * commands. Finally it schedules or cancels a repeating alarm that fires that same broadcast,
 * whose receiver re-applies kiosk mode. A window brightness of 0 acts as a dimmed state in which
 * touches are swallowed.
 */
package com.talvenex.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.talvenex.library.device.Permission;
import com.talvenex.library.device.WriteSettingsPermission;
import com.talvenex.library.widget.DrawerLayout;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Unit for getScreenSize results: PIXELS leaves raw pixels, DP divides by density and SP by
	 * scaledDensity.
	 */
	public enum DisplayUnit {
		PIXELS(1),
		DP(2),
		SP(3);

		DisplayUnit(int value) {
		}
	}

	static {
		// Defaults read by usesDefaultTheme and ThemedContextWrapper. With theme_use at -1,
		// neither 0 nor 1 matches, so no stored theme is applied and DefaultTheme is not forced
		// until applyTheme writes a value.
		Prefs.setDefault("theme_use", -1);
		Prefs.setDefault("theme_base", -0xde690d);
		Prefs.setDefault("theme_accent", -0x14c5);
	}

	/**
	 * Created in onCreate after setContentView, because its constructor looks up nav_view and
	 * drawer_layout. It is null before that, which onKeyUp checks.
	 */
	public DrawerMenuController drawerController;
	protected boolean kioskEnabled;
	/**
	 * When non-null, setScreenBrightness applies this value to the window instead of the requested
	 * one. The persisted system setting still uses the requested value.
	 */
	public Float brightnessOverride = null;
	/**
	 * isMainFragment tests the current fragment against this class, and onBackPressed uses that
	 * test to decide whether to fall back to createDefaultFragment.
	 */
	public Class fragmentClass = MenuItemsFragment.class;

	private static float cachedXdpi = 0;

	public BaseActivity() {
		LibraryInit.init();
		kioskEnabled = false;
	}

	/**
	 * Caches xdpi from the first Resources passed, and later calls return that value whatever
	 * Resources they get. Zero means not yet read, so a display reporting 0 is re-read on every
	 * call.
	 */
	public static float getXdpi(Resources res) {
		if (cachedXdpi == 0)
			cachedXdpi = res.getDisplayMetrics().xdpi;
		return cachedXdpi;
	}

	/**
	 * Replaced with the newest activity in onCreate. Being weak, it does not keep a finished
	 * activity reachable.
	 */
	public static WeakReference<BaseActivity> activeInstance = new WeakReference<>(null);

	/**
	 * Enters or leaves lock task mode. To enter, it first tries to make the admin receiver device
	 * owner through a root shell, unless the app is already owner with an active admin. Then it
	 * starts lock task if the package is permitted, or whitelists itself and starts it when owner.
	 * Otherwise it asks the user to add the device admin with request code 99, which
	 * onActivityResult completes. Fullscreen is applied after whichever branch runs.
	 */
	private void applyLockTask(boolean enable) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		if (enable) {
			DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			ComponentName adminReceiver = new ComponentName(this,
				AutoTapAdminReceiver.class);
			if (!dpm.isDeviceOwnerApp(getPackageName()) || !dpm.isAdminActive(adminReceiver)) {
				try {
					RootShell sh = new RootShell(this);
					sh.runCommand("dpm set-device-owner " + adminReceiver.flattenToString());
					sh.closeShell();
					dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (dpm.isLockTaskPermitted(getPackageName())) {
				startLockTask();
			} else if (dpm.isDeviceOwnerApp(getPackageName()) && dpm.isAdminActive(adminReceiver)) {
				dpm.setLockTaskPackages(adminReceiver, new String[]{getPackageName()});
				startLockTask();
			} else {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enabling force lock admin");
				startActivityForResult(intent, 99);
			}
			applyFullscreen();
		} else {
			stopLockTask();
		}
	}

	/**
	 * Logs only at verbosity 7 or higher. It captures the current call stack by printing a fresh
	 * Exception into a string. An empty msg yields only the trace; otherwise msg and a newline
	 * come before it.
	 */
	public static void logWithStackTrace(String tag, String msg) {
		if (TalvenexLog.verbosity < 7)
			return;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		new Exception("Stack trace").printStackTrace(pw);
		TalvenexLog.warning(tag, ("".equals(msg) ? "" : msg + "\n") + sw.toString());
	}

	/**
	 * An interruption ends the sleep early and is swallowed, so the thread's interrupt flag stays
	 * cleared.
	 */
	public static void sleepQuietly(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// nothing is done now
		}
	}

	/**
	 * Runs job about 50 ms later on the main thread, unless the activity is already destroyed. Off
	 * the main thread it first hops to the UI thread so the Handler binds to the main looper. The
	 * destroyed check happens only once, before posting, not when job finally runs.
	 */
	public static void runWhenActive(final BaseActivity activity, final Runnable job) {
		if (activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
			// skip it when the activity is already destroyed
			return;
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(job, 50);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					action.run();
				}
			});
	}

	/**
	 * Sets or clears only the given bits and writes the attributes back, leaving other window
	 * flags untouched.
	 */
	private void setWindowFlag(final int bits, boolean bitValue) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (bitValue) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Binds NavigationView menu items to Runnables. Selecting a mapped item hides the keyboard,
	 * closes the drawer, checks the item and runs its action. The controller also tracks the
	 * drawer lock mode and the first-run drawer hint.
	 */
	public class DrawerMenuController implements NavigationView.OnNavigationItemSelectedListener {
		/**
		 * Keyed by the MenuItem instance returned from Menu.add, so only items created through
		 * addItemWithIcon have actions. Any other item makes onNavigationItemSelected return
		 * false.
		 */
		private HashMap<MenuItem, Runnable> menuActions = new HashMap<>();
		/** If true then NavigationView stays open on screens wider than 520sp.<br>
		 * If false then you need to set up parent layout to match NavigationView rules */
		boolean wideScreen = false;
		int lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;

		private DrawerMenuController() {
			NavigationView nv = findViewById(R.id.nav_view);
			nv.setNavigationItemSelectedListener(this);
			// wideScreen still holds its initial false while this constructor runs, so
			// drawerNeeded is false here and the drawer starts unlocked. With wideScreen true, a
			// screen 600 sp wide (more than 520) would be locked open and the main content shifted
			// right by 260 sp.
			boolean drawerNeeded = wideScreen && getScreenSize(DisplayUnit.SP).x > 520;
			setLockMode(drawerNeeded ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED);
			if (isLocked()) {
				findViewById(R.id.main_content).setPadding(spToPx(260), 0, 0, 0);
			} else {
				openDrawerIfNeeded();
			}
		}

		@Override
		public boolean onNavigationItemSelected(MenuItem menuItem) {
			// Hides the soft keyboard from the focused view before the content changes.
			View focus = getCurrentFocus();
			if (focus != null) {
				InputMethodManager inputMethodManager =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
			Runnable action = menuActions.get(menuItem);
			if (action != null) {
				DrawerLayout drawer = findViewById(R.id.drawer_layout);
				drawer.closeDrawers();
				menuItem.setChecked(true);
				action.run();
				return true;
			} else {
				return false;
			}
		}

		/**
		 * LOCK_MODE_LOCKED_OPEN and LOCK_MODE_LOCKED_CLOSED both count as locked.
		 */
		public boolean isLocked() {
			return lockMode != DrawerLayout.LOCK_MODE_UNLOCKED;
		}

		/**
		 * Opens the drawer once as a first-run hint, only when unlocked and the Prefs hint flag is
		 * unset. It then sets the flag so later calls do nothing.
		 */
		public void openDrawerIfNeeded() {
			final DrawerLayout drawer = findViewById(R.id.drawer_layout);
			Prefs prefs = new Prefs(BaseActivity.this);
			if (!isLocked() && !prefs.isHintShown()) {
				drawer.openDrawer(Gravity.START);
				prefs.setHintShown(true);
			}
		}

		/**
		 * The fragment tag is the id as a string, so selecting the same item again lets
		 * findFragment reuse a fragment still registered under that tag.
		 */
		public MenuItem addFragmentItem(final int id, String text, int iconResId, final Class<? extends BaseFragment> fragmentClass, final Bundle args) {
			return addItem(id, text, iconResId, new Runnable() {
				@Override
				public void run() {
					setFragment("" + id, fragmentClass, args);
				}
			});
		}

		public MenuItem addItem(int id, String text, int iconResId, Runnable action) {
			return addItemWithIconRes(id, text, iconResId, action, null);
		}

		public MenuItem addItemWithIconRes(int id, String text, int iconResId, Runnable action, View actionView) {
			return addItemWithIcon(id, text, ContextCompat.getDrawable(BaseActivity.this, iconResId), action, actionView);
		}

		/**
		 * Adds the item to group mnu_fragments with order 0. The action is recorded even for a
		 * negative id, although that item is removed from the menu right after being added.
		 */
		public MenuItem addItemWithIcon(int id, String text, Drawable icon, Runnable action, View actionView) {
			NavigationView nv = findViewById(R.id.nav_view);
			Menu menu = nv.getMenu();
			MenuItem item = menu.add(R.id.mnu_fragments, id, 0, text);
			item.setIcon(icon);
			item.setCheckable(true);
			if (actionView != null)
				item.setActionView(actionView);
			// items with a negative id are dropped from the menu again
			if (id < 0) {
				for (int i = menu.size() - 1; i >= 0; i--) {
					if (menu.getItem(i) == item) {
						menu.removeItem(id);
					}
				}
			}
			menuActions.put(item, action);
			return item;
		}

		/**
		 * Stores position under the key int_param, ready to be used as fragment arguments.
		 */
		public Bundle createArgs(int position) {
			Bundle args = new Bundle();
			args.putInt("int_param", position);
			return args;
		}

		public Menu getMenu() {
			NavigationView nv = findViewById(R.id.nav_view);
			return nv.getMenu();
		}

		public void selectMenuItem(MenuItem menuItem) {
			onNavigationItemSelected(menuItem);
		}

		/**
		 * position is an index into the whole menu, not an item id, and an out-of-range index is
		 * silently ignored.
		 */
		public void selectItem(int position) {
			NavigationView nv = findViewById(R.id.nav_view);
			try {
				selectMenuItem(nv.getMenu().getItem(position));
			} catch (IndexOutOfBoundsException ignored) {
			}
		}

		public void toggleDrawer() {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
		}

		/**
		 * Use DrawerLayout constants LOCK_MODE_LOCKED_OPEN or
		 * LOCK_MODE_LOCKED_CLOSED if the drawer must not change its state.
		 */
		public void setLockMode(int lockMode) {
			this.lockMode = lockMode;
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			// Locked modes make the scrim fully transparent, drop the drawer listener and force
			// the drawer into the locked state. Unlocking restores a translucent scrim, closes the
			// drawer and may show the first-run hint. The up indicator is shown only while
			// unlocked.
			if (isLocked()) {
				drawer.setDrawerLockMode(lockMode);
				drawer.setScrimColor(0x00000000);
				drawer.setDrawerListener(null);
				if (lockMode == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
					drawer.openDrawer(Gravity.START);
				} else {
					drawer.closeDrawer(Gravity.START);
				}
			} else {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawer.setScrimColor(0x99000000);
				drawer.closeDrawer(Gravity.START);
				openDrawerIfNeeded();
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(!isLocked());
		}
	}

	/**
	 * Returns the fragment already registered under tag, otherwise a new instance of
	 * newFragmentClass carrying args. It returns null when no class is given or instantiation
	 * fails. An existing fragment keeps its old arguments; args only reach new ones.
	 */
	public BaseFragment findFragment(String tag, Class<? extends BaseFragment> newFragmentClass, Bundle args) {
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(tag);
		if (fragment == null && newFragmentClass != null) {
			try {
				fragment = BaseFragment.instantiate(newFragmentClass, this);
				fragment.setArguments(args);
			} catch (Exception e) {
				e.printStackTrace();
				fragment = null;
			}
		}
		return fragment;
	}

	public BaseFragment getCurrentFragment() {
		// Null when content_frame holds nothing. The cast throws ClassCastException if it holds a
		// fragment that is not a BaseFragment.
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * With no args the string is fetched unformatted, so a literal % in the resource is not parsed
	 * as a format specifier.
	 */
	public String getFormattedString(int resourceId, Object... args) {
		if (args.length > 0)
			return getString(resourceId, args);
		else
			return getString(resourceId);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	protected BroadcastReceiver timeoutReceiver;
	/**
	 * Appended to the package name to form the broadcast action shared by scheduleKioskCheck,
	 * onWindowFocusChanged and timeoutReceiver.
	 */
	public static String topCheckSuffix = ".TOP_CHECK";

	/**
	 * Truncates toward zero: 5 dp at density 2.625 gives 13 px, not 13.125.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}

	public int spToPx(int sp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (sp * displayMetrics.scaledDensity);
	}

	/**
	 * Starts from the display metrics size, which may leave out system bars, then replaces it with
	 * the full display size. Below API 17 it uses the reflected getRawWidth and getRawHeight; from
	 * API 17 it uses getRealSize. If reflection fails, the metrics size stays. SP and DP divide
	 * and truncate, e.g. 1080 px at scaledDensity 3 gives 360 sp, while PIXELS passes through the
	 * switch unchanged.
	 */
	public Point getScreenSize(DisplayUnit units) {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Point size = new Point(metrics.widthPixels, metrics.heightPixels);
		if (sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.set((Integer) mGetRawW.invoke(display),
					(Integer) mGetRawH.invoke(display));
			} catch (Exception ignored) {
			}
		}
		if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
				getRealSize.invoke(display, size);
			} catch (Exception ignored) {
			}
		}
		switch (units) {
			case SP:
				size.set((int) (size.x / metrics.scaledDensity), (int) (size.y / metrics.scaledDensity));
				break;
			case DP:
				size.set((int) (size.x / metrics.density), (int) (size.y / metrics.density));
				break;
		}
		return size;
	}

	/**
	 * Only windowBackground is resolved, to the window_background colour; every other attribute
	 * yields 0.
	 */
	public int getThemeColor(int attr) {
		return attr != android.R.attr.windowBackground ? 0 : getResources().getColor(R.color.window_background);
	}

	/**
	 * Returns the fragment only when it was actually put on screen. It returns null when no
	 * fragment could be resolved, or when canBeShown returned true and onSkipped ran instead. It
	 * also returns null when the activity is not yet resumed. In that case the same call is
	 * retried through runWhenActive about 50 ms later, again and again, until the activity is
	 * resumed or destroyed.
	 */
	public BaseFragment setFragment(final String tag, final Class<? extends BaseFragment> newFragmentClass, final Bundle args) {
		BaseFragment fragment = findFragment(tag, newFragmentClass, args);
		if (fragment == null) {
			return null;
		}
		if (fragment.canBeShown()) {
			fragment.onSkipped();
			return null;
		}
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			logWithStackTrace("FRAGMENT_STATE", "setFragment" + "\nActivity: " + toString() + "\nFragment: " + fragment);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			// Only args with defaultBack true go on the back stack, and onBackPressed pops that
			// stack for such fragments.
			if (args != null && args.getBoolean("defaultBack", false)) {
				transaction.addToBackStack(null);
			}
			transaction.commit();
			onFragmentChanged(fragment);
			return fragment;
		} else {
			BaseActivity.runWhenActive(this, new Runnable() {
				@Override
				public void run() {
					setFragment(tag, newFragmentClass, args);
				}
			});
			return null;
		}
	}

	public void onFragmentChanged(Fragment newFragment) {
	}

	/**
	 * Receives every logEvent message, including the startup and screen-touch events logged in
	 * this class.
	 */
	protected void onEvent(String message) {
	}

	/**
	 * Called from setScreenBrightness with reason timeout when the effective brightness changes to
	 * 0.
	 */
	protected void onDimmed(String reason) {
	}

	/**
	 * Called after a new brightness has been written to the window.
	 */
	public void onBrightnessChanged(float brightness) {
	}

	public void logEvent(String message) {
		onEvent(message);
	}

	/**
	 * Acts only in kiosk mode on API 21 and later. It lets the window draw under the system bars
	 * and hides the status and navigation bars with a stable layout. It also clears the
	 * translucent bar flags and makes both bar colours fully transparent.
	 */
	public void applyFullscreen() {
		if (kioskEnabled) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					// Keep the content from resizing when the system bars hide and show.
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				// hide statusBar and navBar black bars
				setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
				getWindow().setStatusBarColor(0);
				getWindow().setNavigationBarColor(0);
			}
		}
	}

	/** Put new brightness and maybe store it for future app launches
	 * @param brightness float value in range from 0 to 1<br>
	 *                  or -1 to leave current value in place
	 * @param persist Whether to store this brightness in settings
	 */
	public void setScreenBrightness(float brightness, boolean persist) {
		WindowManager.LayoutParams wp = getWindow().getAttributes();
		if (brightness < 0) {
			// A negative request reuses the window's current value. Taking the absolute value
			// turns the window's -1 "no override" into 1.
			brightness = Math.abs(wp.screenBrightness);
		}
		if (persist) {
			// System brightness is stored on a 0-255 scale, e.g. 0.5 becomes 127. In kiosk mode 0
			// is stored whatever was requested.
			int val = kioskEnabled ? 0 : (int) (255 * brightness);
			WriteSettingsPermission.putSetting(this, Settings.System.SCREEN_BRIGHTNESS, val);
		}
		if (brightnessOverride != null)
			brightness = brightnessOverride;
		// The window, onDimmed and onBrightnessChanged are touched only when the effective value
		// differs from the current one, so repeating a value only re-persists it.
		if (wp.screenBrightness != brightness) {
			if (brightness == 0) {
				onDimmed("timeout");
			}
			wp.screenBrightness = brightness;
			getWindow().setAttributes(wp);
			onBrightnessChanged(brightness);
		}
	}

	/**
	 * A null argument keeps the current flag and re-applies it. Brightness is re-persisted from
	 * the current window value first, which stores 0 while kiosk mode is on.
	 */
	public void setKioskMode(Boolean enable) {
		if (enable != null)
			kioskEnabled = enable;
		setScreenBrightness(-1, true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			applyLockTask(kioskEnabled);
		} else {
			// Below API 21 there is no lock task. Below API 16 the FULLSCREEN window flag is
			// toggled. Otherwise system UI visibility flags are built, with immersive sticky added
			// from API 19, and they are cleared entirely when kiosk mode is off.
			int wideOptions = 0;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().setFlags(kioskEnabled ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				wideOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
					wideOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			final int uiOptions = (kioskEnabled ? wideOptions : 0);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}
			});
			// Root shell commands then set a library path and act on the system UI. Enabling sends
			// a service call naming com.android.systemui; disabling starts SystemUIService. Either
			// way 0 or 1 is written to the android_usb enable node, and failures are only printed.
			try {
				RootShell sh = new RootShell(this);
				sh.runCommand("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
				if (kioskEnabled) {
					sh.runCommand("service call activity 42 s16 com.android.systemui");
				} else {
					sh.runCommand("am startservice -n com.android.systemui/.SystemUIService");
				}
				sh.runCommand("echo " + (kioskEnabled ? "0" : "1") + " > /sys/devices/virtual/android_usb/android0/enable");
				sh.closeShell();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		scheduleKioskCheck(kioskEnabled);
	}

	/**
	 * Uses one PendingIntent (request code 1, the package's TOP_CHECK action), and
	 * FLAG_CANCEL_CURRENT replaces any earlier one. Enabling fires it roughly every 5 minutes (5 *
	 * 60000 ms) starting now, on wall-clock time, without waking the device. Disabling cancels it.
	 */
	void scheduleKioskCheck(boolean enable) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		String action = getPackageName() + topCheckSuffix;
		PendingIntent intent = PendingIntent.getBroadcast(this, 1, new Intent(action), PendingIntent.FLAG_CANCEL_CURRENT);
		TalvenexLog.info("kiosk mode", "setting AlarmManager entry '%s'", action);
		if (enable) {
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 5 * 60000, intent);
		} else {
			alarmManager.cancel(intent);
		}
	}

	/** Subclasses must implement this method */
	public abstract BaseFragment createDefaultFragment();

	/**
	 * Order matters here. The theme is set before super.onCreate and the layout before any
	 * findViewById. setSupportActionBar must precede getSupportActionBar. The drawer controller is
	 * created after the action bar because its setLockMode updates the action bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activeInstance = new WeakReference<>(this);
		if (usesDefaultTheme()) this.setTheme(R.style.DefaultTheme);
		super.onCreate(savedInstanceState);
		logEvent("application started");
		setContentView(R.layout.app_bar_main);
		Toolbar toolbar = null;
		try {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
		} catch (Exception ex) {
			TalvenexLog.error("Toolbar", "Toolbar is still from android.widget.Toolbar");
			// happens when previous theme used android.widget.Toolbar,
			// and now AppCompat theme is applied
			// so we need to ensure toolbar is AppCompat.
			AppBarLayout appBarLayout = findViewById(R.id.layout_appbar);
			// remove android.widget.Toolbar
			appBarLayout.removeView(findViewById(R.id.toolbar));
			// create own AppCompat.Toolbar and set it as a part of main activity layout
			toolbar = new Toolbar(this);
			toolbar.setId(R.id.toolbar);
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.toolbarBackground, typedValue, true);
			toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_bg));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				toolbar.setElevation(dpToPx(4));
			}
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setPopupTheme(R.style.ToolbarPopupTheme);
			appBarLayout.addView(toolbar);
		}
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_bg));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

		drawerController = new DrawerMenuController();

		// Re-applies kiosk mode when the TOP_CHECK broadcast arrives while kiosk mode is on and
		// the window's y offset is positive.
		timeoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (kioskEnabled && getWindow().getAttributes().y > 0) {
					BaseActivity.this.setKioskMode(true);
				}
			}
		};
		registerReceiver(timeoutReceiver, new IntentFilter(getPackageName() + topCheckSuffix));
	}

	/**
	 * True only when theme_use is 0. With the -1 default or 1, the activity keeps whatever theme
	 * it already has.
	 */
	public boolean usesDefaultTheme() {
		Prefs prefs = new Prefs(this);
		return prefs.getInt("theme_use") == 0;
	}

	/**
	 * Writes all three theme prefs in one edit and recreates the activity only if some putInt
	 * returned true, so re-applying unchanged values does not restart it. useDefault true stores
	 * 0, which makes onCreate set DefaultTheme.
	 */
	public void applyTheme(int colorBase, int colorAccent, boolean useDefault) {
		Prefs prefs = new Prefs(this);
		prefs.startEdit();
		boolean changed = false;
		changed |= prefs.putInt("theme_base", colorBase);
		changed |= prefs.putInt("theme_accent", colorAccent);
		changed |= prefs.putInt("theme_use", useDefault ? 0 : 1);
		prefs.commitEdit();
		if (changed) {
			recreate();
		}
	}

	/**
	 * Applies the system locale to the base context and then wraps it in ThemedContextWrapper, so
	 * this activity's resources and inflation go through that wrapper.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		newBase = LocaleManager.applySystemLocale(newBase);
		super.attachBaseContext(new ThemedContextWrapper(newBase));
	}

	/**
	 * Throws when the override differs from a default Configuration only in uiMode. Any other
	 * override is rebuilt from the base context's current configuration, keeping just its uiMode,
	 * so its other fields are dropped.
	 */
	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (overrideConfiguration != null) {
			Configuration conf = new Configuration();
			conf.uiMode = overrideConfiguration.uiMode;
			if (conf.equals(overrideConfiguration))
				throw new IllegalStateException("Only changing UI mode " +
					"(AppCompatDelegateImpl.java/updateForNightMode). " +
					"If proceeded with applyOverrideConfiguration() app crashes because " +
					"getResources() returns Resources class instead of ThemedResources."
				);
			int uiMode = overrideConfiguration.uiMode;
			overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
			overrideConfiguration.uiMode = uiMode;
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	/**
	 * Every touch is reported through logEvent first. At a window brightness of exactly 0 the
	 * touch is consumed and never reaches the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		logEvent("screen touched");
		WindowManager.LayoutParams wp = getWindow().getAttributes();
		if (wp.screenBrightness == 0) {
			// screen is dimmed: swallow the touch
			return true;
		} else {
			TalvenexLog.info("TalvenexActivity", "Screen touched: %.0f:%.0f", ev.getX(), ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Losing focus in kiosk mode sends ACTION_CLOSE_SYSTEM_DIALOGS plus the TOP_CHECK broadcast.
	 * That makes timeoutReceiver run its check immediately rather than waiting for the alarm.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// window lost focus in kiosk mode, close System Drop-down
		if (!hasFocus && kioskEnabled) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
			closeDialog = new Intent(getPackageName() + topCheckSuffix);
			sendBroadcast(closeDialog);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logWithStackTrace("FRAGMENT_STATE", "onSaveInstanceState" + "\nActivity: " + toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Unregisters the receiver from onCreate and cancels every scheduled SnackScheduleTask.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(timeoutReceiver);
		TaskScheduler.cancelTasksOf(SnackScheduleTask.class);
		super.onDestroy();
	}

	/**
	 * Three cases, checked in order. A fragment whose args have defaultBack pops the back stack.
	 * No fragment or a non-main fragment calls createDefaultFragment instead of leaving. On the
	 * main fragment the default back action runs only outside kiosk mode.
	 */
	@Override
	public void onBackPressed() {
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			Bundle args = currentFragment.getArguments();
			if (args != null && args.getBoolean("defaultBack", false)) {
				getSupportFragmentManager().popBackStack();
				return;
			}
		}
		if (currentFragment == null || !isMainFragment()) {
			createDefaultFragment();
			return;
		}
		if (!kioskEnabled) super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key toggles the navigation drawer
		if (keyCode == KeyEvent.KEYCODE_MENU && drawerController != null) {
			drawerController.toggleDrawer();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * False when content_frame is empty or fragmentClass is null.
	 */
	public boolean isMainFragment() {
		return fragmentClass != null && fragmentClass.isInstance(getCurrentFragment());
	}

	/**
	 * Forwards results to Permission as well, so it can process its own requests.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Request 99 comes from the device-admin prompt in applyLockTask. On success the package is
	 * whitelisted for lock task, and a cancel is logged. startLockTask is called in either case.
	 * Request 43267 refreshes all Permission state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 99 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (resultCode == RESULT_OK) {
				DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				ComponentName adminReceiver = new ComponentName(this,
					AutoTapAdminReceiver.class);
				dpm.setLockTaskPackages(adminReceiver, new String[]{getPackageName()});
			}
			if (resultCode == RESULT_CANCELED)
				TalvenexLog.info("DeviceAdmin", getPackageName() + " was denied device admin.");
			startLockTask();
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 43267) {
			Permission.refreshAll();
		}
	}

	/**
	 * Display a SnackBar.
	 *
	 * @param text       Text to display
	 * @param timeout    Display duration
	 */
	public Snackbar showSnackbar(String text, int timeout) {
		// Anchored to drawer_layout. It recolours the background, the text, the content layout
		// and, if present, the action button from app colours. The snackbar is returned without
		// being shown, so the caller must call show().
		final Snackbar snackbar = Snackbar.make(findViewById(R.id.drawer_layout), text, timeout);
		View snackBarView = snackbar.getView();
		snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg));
		TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.snackbar_text));
		((SnackbarContentLayout) textView.getParent()).setBackgroundColor(getResources().getColor(R.color.snackbar_bg));
		Button action = snackBarView.findViewById(com.google.android.material.R.id.snackbar_action);
		if (action != null) {
			action.setTextColor(getResources().getColor(R.color.snackbar_text));
		}

		return snackbar;
	}
}
