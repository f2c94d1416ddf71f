/*
 * Hosts the app's main screen. It starts and binds Auto_Brightness_Service, then a background
 * thread polls for the service's static instance and hands it to MainFragment on the UI thread.
 * The binding is dropped on pause and rebuilt on resume only when no service reference is held. It
 * builds the navigation drawer, restores the selected entry from saved state, and registers a
 * snack provider that points the user to accessibility settings while the app's accessibility
 * service is off. Once bound, it may show a changelog dialog first and then a one-time setup
 * wizard.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.DialogWrapper.DialogBuilder;
import com.talvenex.library.Prefs;
import com.talvenex.library.ThemeColourFragment;
import com.talvenex.library.SnackScheduleTask;
import com.talvenex.library.SnackScheduleTask.SnackInfo;
import com.talvenex.library.SnackScheduleTask.SnackProvider;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.device.Permission;
import com.talvenex.library.widget.DrawerLayout;

public class Auto_Brightness extends BaseActivity {
	@Override
	public void onPause() {
		TalvenexLog.info("activity", "onPause");
		if (serviceConnection != null) {
			// Clearing the field after unbinding lets startAndBindService build a new connection
			// object on the next bind.
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onPause();
	}

	void openAccessibilitySettings() {
		TalvenexLog.warning("Activity", "start accessibility service");
		startActivityForResult(new Intent(
				"android.settings.ACCESSIBILITY_SETTINGS"), 0);
	}

	@Override
	public void onResume() {
		TalvenexLog.info("activity", "onResume");
		// onServiceDisconnected is what clears this field, so resuming while a reference is still
		// held does not bind again.
		if (service == null) {
			startAndBindService();
		}
		super.onResume();
	}

	private DrawerLayout drawerLayout;

	@Override
	public BaseFragment createDefaultFragment() {
		// Entry 0 is the MainFragment item; the fragment that this selection makes current is
		// returned.
		drawerController.selectItem(0);
		return getCurrentFragment();
	}

	public void refreshFragment(Fragment fragment) {
		// Only a MainFragment has a service to release; any other fragment type is ignored.
		if (fragment instanceof MainFragment) {
			((MainFragment) fragment).detachService(this, service);
		}
	}

	private void startAndBindService() {
		// An existing connection is reused; onCreate and onPause null the field so a fresh one is
		// made.
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName className,
						final IBinder service) {
					TalvenexLog.info("Auto_Brightness.startService",
							"Service is bound");
					// Polls until the service instance is published, then hands it to the main fragment
					new Thread() {
						@Override
						public void run() {
							while (true) {
								// The thread ends on the pass after the instance was found and
								// handed over, or at once if a service was already held, in which
								// case nothing is attached.
								if (Auto_Brightness.this.service != null) {
									return;
								}
								// The instance comes from the service's static field, not from the
								// binder passed to onServiceConnected.
								Auto_Brightness.this.service = Auto_Brightness_Service.instance;

								if (Auto_Brightness.this.service == null) {
									// Retries every 250 ms with no upper limit until the service
									// publishes its instance.
									sleepQuietly(250L);
									continue;
								}
								final BaseFragment fragment = Auto_Brightness.this
										.getCurrentFragment();
								if (fragment instanceof MainFragment) {
									// attachService works with the fragment's view, so it is
									// posted to the UI thread; the fragment is the one current
									// when the instance appeared.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((MainFragment) fragment)
													.attachService(
															fragment.getView(),
															Auto_Brightness.this,
															Auto_Brightness.this.service);
										}
									});
								}
							}
						}
					}.start();
					// Runs on the main thread as soon as the binding is reported, without waiting
					// for the polling thread.
					showStartupDialogs();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// The fragment is looked up by the tag "0", and the cast expects that tag to
					// hold a MainFragment.
					MainFragment fragment = (MainFragment) getSupportFragmentManager()
							.findFragmentByTag(Integer.toString(0));
					if (fragment != null) {
						fragment.detachService(Auto_Brightness.this, service);
					}
					service = null;
				}
			};
		}

		SnackScheduleTask.registerProvider("accessibility",
				new SnackProvider() {
					@Override
					public SnackInfo provide() {
						// Returning null from provide means no snack is shown while accessibility
						// is enabled for this app.
						if (!isAccessibilityEnabled(getApplicationContext())) {
							return new SnackInfo(
									getFormattedString(R.string.accessibility_disabled),
									getFormattedString(R.string.go_to_settings_page),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openAccessibilitySettings();
										}
									});
						}
						return null;
					}
				});

		if (TalvenexLog.verbosity >= 7) {
			TalvenexLog.info("Auto_Brightness.startService",
					"Attempting to start the service");
		}
		// One intent both starts the service with the screen_on extra and binds to it; a started
		// service keeps running after the activity unbinds.
		Intent intent = new Intent(this, Auto_Brightness_Service.class);
		intent.putExtra("screen_on", true);
		startService(intent);
		if (TalvenexLog.verbosity >= 7) {
			TalvenexLog.info("Auto_Brightness.startService",
					"Attempting to bind the service");
		}
		bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
	}

	/**
	 * Volatile because the polling thread writes it and the UI thread reads it.
	 */
	protected volatile Auto_Brightness_Service service = null;
	protected ServiceConnection serviceConnection = null;

	void showStartupDialogs() {
		Prefs prefs = new Prefs(this);

		// A value of -1 skips the changelog check entirely.
		if (BrightnessSettings.initialLastAppVersion.intValue() != -1) {
			if (BrightnessSettings.initialLastAppVersion != Auto_Brightness_Service.instance.settings.appVersionCode) {

				// The version is updated before the dialog opens, so the call made from the OK
				// button passes this check and goes on to the wizard step.
				BrightnessSettings.initialLastAppVersion = Auto_Brightness_Service.instance.settings.appVersionCode;
				DialogBuilder db = new DialogBuilder(this);
				db.setTitle(R.string.changelog);
				db.setMessage(getResources().getText(R.string.change_log));
				db.setPositiveButton(android.R.string.ok,
						new DialogWrapper.ButtonCallback() {
							@Override
							public boolean onClick(Dialog dlg) {
								showStartupDialogs();
								return true;
							}
						});

				db.showWithTag("changelog");
				return;
			}
		}

		// The flag is written right after the wizard opens, so it runs once per install of the
		// preferences.
		if (prefs.getInt("wizard_ran") == 0) {
			new SetupWizard(this).showStep(SetupWizard.Step.INIT);
			prefs.putInt("wizard_ran", 1);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		fragmentClass = MainFragment.class;

		// Launching through the ".Store" component name or with runStore fakes saved state
		// pointing at entry 4. The branch near the end of onCreate then selects the store instead
		// of the default fragment. A real saved state is left as it is.
		if (getComponentName().getShortClassName().equals(".Store")
				|| getIntent().getBooleanExtra("runStore", false)) {
			TalvenexLog.error("Auto_Brightness", "Should run store");
			if (savedInstanceState == null) {
				savedInstanceState = new Bundle();
				savedInstanceState.putInt("currentFragment", 4);
			}
		}

		super.onCreate(savedInstanceState);
		Permission.attach(this);
		new StorePurchases(this, null, true);

		// Forces startAndBindService to create a new connection for this activity instance.
		serviceConnection = null;
		startAndBindService();

		// Entry 0 must stay MainFragment: createDefaultFragment selects it and
		// onServiceDisconnected looks it up under tag "0".
		drawerController.addFragmentItem(0, getFormattedString(R.string.main_form),
				R.drawable.main_form, MainFragment.class, null);
		drawerController.addFragmentItem(1, getFormattedString(R.string.menu_settings),
				R.drawable.settings, SettingsFragment.class, null);
		drawerController.addFragmentItem(2, getFormattedString(R.string.graph_edit),
				R.drawable.graph_edit, GraphEditFragment.class, null);
		drawerController.addItem(3, getFormattedString(R.string.manual_www),
				R.drawable.manual, new Runnable() {
					@Override
					public void run() {
						Auto_Brightness.this.startActivity(new Intent(
								Intent.ACTION_VIEW)
								.setData(Uri
										.parse(getFormattedString(R.string.www_manual))));
					}
				});
		drawerController.addFragmentItem(4, getFormattedString(R.string.inapp_store),
				R.drawable.store, StoreFragment.class, null);
		drawerController.addFragmentItem(5, getFormattedString(R.string.theme),
				R.drawable.ic_theme, ThemeColourFragment.class, null);
		// The changelog and about entries reuse GraphEditFragment, told apart by the arguments 1
		// and 2.
		drawerController.addFragmentItem(6, getFormattedString(R.string.changelog),
				R.drawable.changelog, GraphEditFragment.class,
				drawerController.createArgs(1));
		drawerController.addFragmentItem(7, getFormattedString(R.string.menu_about),
				R.drawable.about, GraphEditFragment.class,
				drawerController.createArgs(2));

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.invalidate();

		if (savedInstanceState == null) {
			createDefaultFragment();
		} else if (savedInstanceState.containsKey("currentFragment")) {
			drawerController.selectItem(savedInstanceState.getInt("currentFragment"));
		}

		findViewById(R.id.fab).setVisibility(View.GONE);

		new SnackScheduleTask(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_items, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			drawerLayout.openDrawer(Gravity.START);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFragmentChanged(Fragment newFragment) {
		super.onFragmentChanged(newFragment);
		// The service may still be null here if polling has not found it yet; the polling thread
		// attaches again once it does.
		if (newFragment instanceof MainFragment) {
			((MainFragment) newFragment).attachService(newFragment.getView(), this,
					service);
		}
	}

	/**
	 * Returns true only when the global accessibility flag is 1 and an entry in the
	 * colon-separated enabled-services list starts with this package name, compared in lower case.
	 * For example, "com.talvenex.auto.brightness/.X:other/.Y" splits into two entries, and the
	 * first one matches.
	 */
	static boolean isAccessibilityEnabled(Context ctx) {
		final String myService = ctx.getPackageName().toLowerCase();
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(ctx
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			TalvenexLog.info("Auto_Brightness", "accessibilityEnabled = "
					+ accessibilityEnabled);

		} catch (Settings.SettingNotFoundException e) {
			// A missing setting leaves the flag at 0, so the method reports disabled.
			TalvenexLog.error("Auto_Brightness",
					"Error finding setting, default accessibility to not found: "
							+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
				':');

		if (accessibilityEnabled == 1) {
			TalvenexLog.info("Auto_Brightness",
					"***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(ctx
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();

					TalvenexLog.info("Auto_Brightness",
							"-------------- > accessibilityService :: "
									+ accessibilityService);
					if (accessibilityService.toLowerCase().startsWith(
							myService)) {
						TalvenexLog.info("Auto_Brightness",
								"We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			TalvenexLog.info("Auto_Brightness", "***ACCESSIBILITY IS DISABLED***");
		}

		return false;
	}
}
