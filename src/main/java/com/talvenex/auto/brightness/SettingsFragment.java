/*
 * Builds the app's settings screen as a stack of collapsible groups, each holding switch, seek,
 * choice, app-picker or link rows bound to keys in the shared settings store. createContentView
 * assembles every group once. Anonymous row subclasses hook convertValue, persistValue or onClick
 * to clamp values, store ints instead of booleans, write linked keys or gate editing behind a
 * purchase check. The purchased flag is read when the view is built and refreshed on each gated
 * click. Super-dim values are previewed against the running service's current brightness, and a
 * toast appears when the result would be very dark.
 */
package com.talvenex.auto.brightness;

import android.animation.LayoutTransition;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.list.BaseItem;
import app.list.ChoiceItem;
import app.list.ChoiceItem.NameValuePair;
import app.list.CollapsibleGroup;
import app.list.SeekItem;
import app.list.SwitchItem;
import app.list.AppPickerItem;
import app.list.UrlItem;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.DialogWrapper.DialogBuilder;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TalvenexLog;

import java.util.regex.Pattern;

/**
 * Extends the list library's settings fragment, whose settings store, activity and category filter
 * all rows below read and write.
 */
public class SettingsFragment extends app.list.SettingsFragment {
	
	/**
	 * Purchase state, captured once while the view is built and refreshed by checkPurchased; it
	 * decides whether the widget_color row shows its normal summary.
	 */
	private boolean purchased;
	
	@Override
	protected View createContentView() {
		View rowView = super.createContentView();
		// Rows are appended to this container from the superclass layout, so group order on screen
		// follows the order of the addView calls below.
		final ViewGroup parent = rowView.findViewById(R.id.sett_dlg_mainlinear);
		final BaseActivity activity = getBaseActivity();
		// the next line will animate the show/hide of sensor-specific elements
		parent.setLayoutTransition(new LayoutTransition());
		
		String lux = settings.getString("sensor_lux");
		String prox = settings.getString("sensor_proximity");
		String camFront = settings.getString("sensor_camera_front");
		String camBack = settings.getString("sensor_camera_back");
		boolean camSupport = settings.getBoolean("cam_support");
		
		// Read up front because setEnabledSummary on the widget_color row needs a value before the
		// rows exist; the widget seek rows re-check on click.
		purchased = StorePurchases.checkTaskerBought(this.activity, null);
		
		parent.addView(new CollapsibleGroup(this, 0, R.string.settings_general, new BaseItem[] {
				new UrlItem(0, R.string.settings_wizard, new View.OnClickListener() {
					public void onClick(View v) {
						// The wizard needs the concrete Auto_Brightness activity, and it always
						// opens at its first step.
						new SetupWizard((Auto_Brightness) activity).showStep(SetupWizard.Step.INIT);
					}
				}),
				new ChoiceItem(0, "language", R.string.app_language, ChoiceItem.choicesFromValues(new String[] {
						"", 
						"cs", "de", 
						"el", "en", "es", 
						"fa", "fr", "hu", 
						"it", "ja", "lt", 
						"nb", "nl", "no", 
						"pl", "pt", "ro", 
						"ru", "sk", "sl", 
						"vi", "zh"})) {
					
					// Saves the chosen code, applies it through LocaleManager, then recreates the
					// activity so every view reloads its strings.
					@Override
					protected void saveSelection(Object value) {
						super.saveSelection(value);
						LocaleManager.setLanguage(activity, (String) value);
						(new Handler()).postDelayed( new Runnable() {
							
							public void run() {
								// Posted on a Handler bound to the current thread's looper, so
								// recreate runs after saveSelection has returned instead of
								// tearing the activity down mid-callback.
								SettingsFragment.this.activity.recreate();
							} 
						} , 1);
					}
				}.useValues(),
				new AppPickerItem(0, "excluded_apps", R.string.excluded_apps),
				new ChoiceItem(0, "settings_level", R.string.settings_displayed, new NameValuePair[] {
						new NameValuePair(getFormattedString(R.string.category_base), 0),
						new NameValuePair(getFormattedString(R.string.category_advanced), 1),
				}) {
					
					// The stored level is passed to the category filter here, so rows hide or show
					// as soon as a level is picked; the values match the 0 (base) and 1 (advanced)
					// first arguments given to every group and row.
					@Override
					protected Object convertValue(Object value) {
						SettingsFragment.this.getCategory().update((Integer) value);
						return value;
					}
				},
		})); // general section
		
		parent.addView(new CollapsibleGroup(this, 1, R.string.Service_activation, new BaseItem[] {
				new SwitchItem(1, "enable_auto", R.string.enable_auto_brightness, R.string.Enjoying_Auto_Brightness, R.string.Missing_fun), 
				new SwitchItem(1, "kill_sys", R.string.System_handler, R.string.System_brightness_handling_off, R.string.System_brightness_handling_on), 
				new SwitchItem(1, "start_on_screen_on", R.string.start_on_screen_on, R.string.start_on_screen_on_desc_on, R.string.start_on_screen_on_desc_off), 
				new SeekItem(1, "disable_on_sun", R.string.disable_on_sun, R.string.disable_on_sun_desc, R.string.disable_on_sun_desc0), 
				new SwitchItem(1, "update_system", R.string.update_system, R.string.update_system_on, R.string.update_system_off),
				new SeekItem(1, "update_system_range", R.string.update_system_range, R.string.update_system_range_desc, R.string.update_system_range) {
					
					@Override
					protected Object convertValue(Object value) {
						value = Math.max( (Integer)value , 255);
						super.convertValue(value);
						return value;
					}
				},
				new SwitchItem(1, "update_system_only", R.string.update_system_only, R.string.update_system_only_on, R.string.update_system_only_off),
				new SwitchItem(1, "notification_type", R.string.notification_type, R.string.notification_interactive, R.string.notification_hidden){

					// Besides mapping the switch to 1 or 0, this shows a one-time warning on API
					// 18 and above when alarm_interval is still 0; setting it to 500 means later
					// saves skip the dialog.
					@Override
					protected Object convertValue(Object value) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && SettingsFragment.this.settings.getInt("alarm_interval")==0){
							DialogBuilder builder = new DialogBuilder(SettingsFragment.this.activity);
							builder.setTitle(getFormattedString(R.string.notification_type));
							builder.setMessage(getFormattedString(R.string.notification_warning));
							builder.setPositiveButton(android.R.string.ok, null);
							builder.showWithTag("alarm interval");
							SettingsFragment.this.settings.putInt("alarm_interval", 500);
						}
						return (Boolean)value ? 1 : 0;
					}
					
					@Override
					protected void persistValue(Object value) {
						// Goes through convertValue() so that the alarm check runs on every save and
						// the key gets an int.
						int transformed = (Integer) convertValue(value);
						SettingsFragment.this.settings.putInt(key, transformed);
					}
					
				},
		})); // service activation section
		
		// The option list is newline-separated text, quoted so the split is literal. An empty
		// value splits into one empty entry, so the length test below hides the chooser when there
		// is at most one option.
		String[] luxOptions = settings.getString("sensor_lux_options").trim().split(Pattern.quote("\n"));
		// A lux sensor name that is empty or equals U+FFFD counts as missing, and the row then
		// shows the no-sensor summary.
		parent.addView(new CollapsibleGroup(this, 0, R.string.Sensors, new BaseItem[] {
				new SwitchItem(0, "enable_lux", R.string.Brightness_sensor, lux, R.string.Brightness_sensor_not_used)
					.setEnabledSummary(lux.length() > 0 && !lux.equals("\uFFFD"), R.string.no_sensor),
				new ChoiceItem(0, "sensor_lux", R.string.lux_sensor_access, ChoiceItem.choicesFromStrings(luxOptions))
					.useValues().setVisible(luxOptions.length > 1),
				new SwitchItem(0, "enable_proximity", R.string.Proximity_sensor, prox, R.string.Proximity_sensor_not_used)
					.setEnabledSummary(prox.length() > 0, R.string.no_sensor),
				new SwitchItem(0, "enable_camera_front", R.string.Front_camera, camFront, R.string.Front_camera_off) 
					.setEnabledSummary(camFront.length() > 0, R.string.no_sensor).setVisible(camSupport),
				new SwitchItem(0, "enable_camera_back", R.string.Back_camera, camBack, R.string.Back_camera_off)
					.setEnabledSummary(camBack.length() > 0, R.string.no_sensor).setVisible(camSupport),
				new SeekItem(0, "cam_read_interval", R.string.camera_read_interval, R.string.camera_read_interval_desc, R.string.no_sensor) {
					// Camera read interval is held between 1 and 1000.
					@Override protected Object convertValue(Object value) {
						return clampValue((Integer) value, 1, 1000);
					}
				}.setVisible(camSupport),
				new SeekItem(0, "screen_touch", R.string.screen_touch_interval, R.string.screen_touch_interval_desc, R.string.screen_touch_none),
				new SeekItem(1, "screen_touch_recalc", R.string.screen_touch_recalc, R.string.screen_touch_recalc_desc, R.string.screen_touch_recalc_none) {
					@Override protected Object convertValue(Object value) {
						// Only a lower bound of 3 applies; null leaves the upper end open.
						return clampValue((Integer) value, 3, null);
					}					
				},
				new SeekItem(1, "lux_override", R.string.screen_on_override, R.string.screen_on_override_desc, R.string.screen_on_override_desc0),
				new SeekItem(1, "vab_off_override", R.string.vab_off_override, R.string.vab_off_override_desc, R.string.vab_off_override_desc0),
				new SwitchItem(1, "sensor_defibrilator", R.string.sensor_defibrilator, R.string.defibrilator_active, R.string.defibrilator_inactive),
		}));
		
		parent.addView(new CollapsibleGroup(this, 1, R.string.Additional_brightness, new BaseItem[] {
				new ChoiceItem(1, "extra_type", R.string.Additional_brightness_when_charging, ChoiceItem.choicesFromResource(R.array.extra_brightness_type_names)),
				new SeekItem(1, "extra_percent", getFormattedString(R.string.Additional_percent_to_add), "%d", "0") { { setSigned(true); } },
				new ChoiceItem(1, "extra_type_perm", R.string.Additional_brightness_permanent, ChoiceItem.choicesFromResource(R.array.extra_brightness_type_names)),
				new SeekItem(1, "extra_percent_perm", getFormattedString(R.string.Additional_percent_to_add), getFormattedString(R.string.Additional_brightness_permanent_desc), "0"),
		}));
		
		parent.addView(new CollapsibleGroup(this, 1, R.string.Sensitivity, new BaseItem[] {
				new SeekItem(1, "sensitivity_update_rate", R.string.brightness_update_value, R.string.brightness_update_desc, R.string.brightness_update_desc) {
					@Override protected Object convertValue(Object value) {
						// Update rate is held between 100 and 10000.
						return clampValue((Integer) value, 100, 10000);
					}
				}, 
				new SeekItem(1, "sensitivity_jitter", R.string.Brightness_change_sensitivity, R.string.sensitivity_jitter_summary, R.string.sensitivity_jitter_summary0), 
				new SeekItem(1, "sensitivity_avg_time", R.string.Smoothing_time, R.string.sensitivity_avg_summary, R.string.sensitivity_avg_none), 
				new SeekItem(1, "sensitivity_avg_down", R.string.Smoothing_time_down, R.string.sensitivity_avg_down_summary, R.string.sensitivity_avg_down_none), 
				new SeekItem(1, "sensitivity_avg_override", R.string.smoothing_override, R.string.smoothing_override_desc, R.string.smoothing_override_desc0),
				new SeekItem(1, "superdim_threshold", R.string.superdim_threshold, R.string.superdim_desc, R.string.superdim_desc0) {
					// Clamps to 0..100. Any positive threshold previews the dimming result and
					// makes sure the package installer is on the excluded list.
					@Override protected Object convertValue(Object value) {
						
						int val = clampValue( (Integer) value, 0, 100);
						if (val > 0){
							applySuperDim(val);
						}
						
						String excludedApps = SettingsFragment.this.settings.getString("excluded_apps");
						// Appends to the comma-separated list, adding a comma only when the list
						// is not empty: "" becomes "com.android.packageinstaller", and "a.b"
						// becomes "a.b,com.android.packageinstaller".
						if (val > 0 && !excludedApps.contains("com.android.packageinstaller")) {
							excludedApps += (excludedApps.length() > 0 ? "," : "") + "com.android.packageinstaller";
							SettingsFragment.this.settings.putString("excluded_apps", excludedApps);
						}
						
						return val; 
					}				
				},
		}));
		
		parent.addView(new CollapsibleGroup(this, 0, R.string.Graph_settings, new BaseItem[] {
				new ChoiceItem(0, "preset", R.string.Brightness_preset, ChoiceItem.choicesFromResourceIds(R.array.preset_names)).useValues(),
				new SeekItem(1, "graph_edit_sensitivity", R.string.Graph_edit_sensitivity, R.string.graph_edit_sensitivity_summary, R.string.Graph_edit_sensitivity_off),
				new SeekItem(1, "graph_abort_timeout", R.string.Graph_abort_timeout, R.string.graph_abort_timeout_summary, R.string.Graph_abort_timeout_off),
		}));
		
		parent.addView(new CollapsibleGroup(this, 0, R.string.widget_params, new BaseItem[] {
				new SeekItem(0, "widget_graph_samples", R.string.widget_samples, R.string.widget_samples_desc, R.string.widget_samples_desc){
					@Override
					protected Object convertValue(Object value) {
						// Sample count is held between 10 and 2000. Like the next two rows, the
						// editor opens on click only when checkPurchased passes.
						return clampValue((Integer) value, 10, 2000);
					}

					@Override
					public void onClick(View v) {
						if (checkPurchased()) {
							super.onClick(v);
						}
					}
				},
				new SeekItem(0, "widget_graph_time", R.string.widget_graph_time, R.string.widget_graph_time_desc, R.string.widget_graph_time_desc0) {
					@Override
					public void onClick(View v) {
						if (checkPurchased()) {
							super.onClick(v);
						}
					}
				},
				new SeekItem(0, "widget_stats_interval", R.string.widget_stats, R.string.widget_stats_desc, R.string.widget_stats_desc) {
					
					@Override
					protected Object convertValue(Object value) {
						// Stats interval is held between 1 and 100.
						return clampValue((Integer) value, 1, 100);
					}

					@Override
					public void onClick(View v) {
						if (checkPurchased()) {
							super.onClick(v);
						}
					}
				},
				new SwitchItem(0, "widget_color", R.string.widget_color, R.string.widget_transparent, R.string.widget_opaque) {
					// Stores the switch as an int, 1 for on and 0 for off, like notification_type,
					// rather than as a boolean.
					@Override
					protected void persistValue(Object value) {
						convertValue(value);
						SettingsFragment.this.settings.putInt(key, (Boolean)value ? 1 : 0);
					}
				}.setEnabledSummary(purchased, R.string.tasker_not_bought),
		}));
		
		// Passing -1 instead of a title resource builds a group holding only the two web links.
		parent.addView(new CollapsibleGroup(this, 0, -1, new BaseItem[] {
				new UrlItem(0, R.string.Auto_brightness_blog, getFormattedString(R.string.www_homepage), this.activity),
				new UrlItem(0, R.string.changelog_www, getFormattedString(R.string.www_changelog), this.activity),
		}));
		
		// Applies the saved level once at build time, so the first layout already matches it
		// before the user touches the level chooser.
		getCategory().update(settings.getInt("settings_level"));
		
		return rowView;
	}

	/**
	 * Previews super-dim for the running service; it does nothing when the activity has no service
	 * attached.
	 */
	public void applySuperDim(int threshold){
		Auto_Brightness autoBrightness = (Auto_Brightness) getBaseActivity();
		if (autoBrightness.service != null) {
			// Turns the 0..255 brightness into a percentage, so 51 becomes 20.
			float result = autoBrightness.service.brightness / 2.55f;
			if (result < threshold){
				// Below the threshold the percentage is squared and divided by it: 20 % with
				// threshold 50 gives 20*20/50 = 8 %, while 10 % gives 100/50 = 2 %.
				result = result * result / threshold;
			}
			TalvenexLog.info("superdim", "threshold set to %d %%. Service current brightness is %.2f %% after dimming would be %.2f %%", 
					threshold, autoBrightness.service.brightness / 2.55, result);
			// Only results under 7 % raise the cancel toast; the 2 % case above would show it, the
			// 8 % case would not.
			if (result < 7){
				Toast.makeText(autoBrightness, String.format(getFormattedString(R.string.superdim_cancel), result), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Re-queries the store on every call, unlike the build-time check, and caches the answer in
	 * purchased.
	 */
	public boolean checkPurchased() {
		purchased = StorePurchases.checkTaskerBought(getBaseActivity(), Auto_Brightness.class);
		return purchased;
	}

	/**
	 * This and the next two lifecycle overrides only delegate to the superclass and add no
	 * behaviour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
