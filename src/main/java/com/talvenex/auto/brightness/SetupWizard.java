/*
 * Runs a first-launch setup wizard as a chain of dialogs, one per step. Calling showStep with INIT
 * makes buildSteps refill the shared static steps list from current device state, then shows its
 * first entry. Each later showStep call builds one DialogBuilder page whose Next and Previous
 * callbacks call showStep again with the neighbouring entry of that list. Most pages are radio
 * choices made by addChoices, and each choice listener loads a fresh BrightnessSettings, changes
 * one field and saves at once. The last page shows the resulting curve and recreates the host
 * activity when closed.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.library.BaseActivity;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper.ButtonCallback;
import com.talvenex.library.DialogWrapper.DialogBuilder;
import com.talvenex.library.ForegroundAppTracker;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TalvenexLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SetupWizard {

	/**
	 * INIT is never stored in steps; it only tells showStep to rebuild the list and show its first
	 * entry.
	 */
	public enum Step {
		INIT,
		WELCOME,
		PRESETS,
		SENSITIVITY,
		CHARGING,
		STEADY_SCREEN,
		ENABLING,
		CAMERAS,
		TOP_ACTIVITY,
		ACCESSIBILITY,
		FINISH_UP
	}

	private static class VerticalLayout extends LinearLayout {

		public VerticalLayout(final Context context, final ViewGroup.LayoutParams params) {
			super(context);
			setLayoutParams(params);
			setOrientation(LinearLayout.VERTICAL);
		}
	}
	/**
	 * Static, so it is shared by every SetupWizard and is cleared and refilled on each INIT. The
	 * capacity of 10 is the largest list buildSteps can make: six fixed steps, three optional ones
	 * and FINISH_UP.
	 */
	static ArrayList<Step> steps = new ArrayList<Step>(10);

	/**
	 * An id of 0 leaves the view's id unset. Under right-to-left locales the text is pushed to the
	 * right edge of its parent.
	 */
	private static TextView createTextView(final Context context, final String text, final int textAttr, final int id) {
		final Resources.Theme theme = context.getTheme();
		final TypedValue value = new TypedValue();
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (LocaleManager.isRtl)
			params.gravity = Gravity.RIGHT;

		final TextView view = new TextView(context);
		view.setLayoutParams(params);
		view.setText(text);
		if (id != 0)
			view.setId(id);

		// The theme attribute is resolved to a style resource first. The text colour is set after
		// the appearance, so R.color.textNormal replaces whatever colour that style gives.
		if (theme.resolveAttribute(textAttr, value, true))
		    view.setTextAppearance(context, value.data);

		view.setTextColor(context.getResources().getColor(R.color.textNormal));

		return view;
	}

	/**
	 * The top and bottom arguments and the fixed side padding of 10 are in dp, scaled by screen
	 * density: at density 2.0, top 8 becomes 16 pixels.
	 */
	private static VerticalLayout createContainer(final Context context, final int top, final int bottom) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final VerticalLayout container = new VerticalLayout(context, containerParams);
		container.setPadding(
				(int) (10 * displayMetrics.density),
				(int) (top * displayMetrics.density),
				(int) (10 * displayMetrics.density),
				(int) (bottom * displayMetrics.density));

		return container;
	}
	/**
	 * Set by the constructor, but replaced by BaseActivity.activeInstance at the start of every
	 * showStep call; the listeners read this field only when they fire.
	 */
	BaseActivity host;

	public SetupWizard(final Auto_Brightness hostActivity) {
		host = hostActivity;
	}

	/**
	 * Only choice 0 does anything, opening the system accessibility settings. No setting is saved
	 * from this page.
	 */
	private void addAccessibilityPage(final DialogBuilder builder) {
		addChoices(
				builder, new String[] {
					BaseFragment.getStringRes(host, R.string.wizard_enable_yes),
					BaseFragment.getStringRes(host, R.string.no_leave_disabled)
				},
				R.string.accessibility_service_desc, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						// The cast needs the currently active activity to be an Auto_Brightness.
						if (buttonView.getId() == 0)
							((Auto_Brightness) host).openAccessibilitySettings();
					}
				}
		);
	}

	private void addCamerasPage(final DialogBuilder builder) {
		addChoices(
				builder, new String[] {
					BaseFragment.getStringRes(host, R.string.wizard_enable_yes),
					BaseFragment.getStringRes(host, R.string.no_leave_disabled)
				},
				R.string.sensor_not_detected, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						final int optId = buttonView.getId();
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", optId, buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						// Choice 0 turns the flag on, and any other choice turns it off.
						settings.camSupport = optId == 0;
						settings.saveSettings();
					}
				}
		);
	}

	private void addChargingPage(final DialogBuilder builder) {
		addChoices(
				builder,
				new String[] {
					BaseFragment.getStringRes(host, R.string.on),
					BaseFragment.getStringRes(host, R.string.off)
				},
				R.string.wizard_charging, 0,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", buttonView.getId(), buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						// "On" (id 0) maps to 3, "Off" (id 1) to 0
						settings.extraType = 3 * (1 - buttonView.getId());
						settings.saveSettings();
					}
				}
		);
	}

	/**
	 * The listener is set on each button before the default is checked, so checking the default
	 * fires it at once. Showing a page therefore saves its default choice before the user touches
	 * it. The label comes from labelResId, and the whole page is wrapped in a ScrollView that
	 * becomes the dialog's custom view.
	 */
	void addChoices(final DialogBuilder builder, final String[] choices, final int labelResId, final int defaultChoice, final CompoundButton.OnCheckedChangeListener clickListener) {
		final ScrollView wrapper = new ScrollView(host);
		final LinearLayout container = createContainer(host, 0, 0);
		container.addView(createTextView(host, BaseFragment.getStringRes(host, labelResId), android.R.attr.textAppearanceMedium, 0));

		final RadioGroup group = new RadioGroup(host);
		for (int i = 0; i < choices.length; i++) {
			final RadioButton button = new RadioButton(host);
			button.setText(choices[i]);
			// Ids are the choice indexes 0 to n-1, which is how every page listener tells its
			// choices apart.
			button.setId(i);
			button.setOnCheckedChangeListener(clickListener);
			if (i == defaultChoice)
				button.setChecked(true);
			group.addView(button);
		}

		container.addView(group);

		wrapper.addView(container);
		builder.setCustomView(wrapper);
	}

	private void addEnablingPage(final DialogBuilder builder) {
		addChoices(
				builder,
				new String[] {
					BaseFragment.getStringRes(host, R.string.wizard_enable_yes),
					BaseFragment.getStringRes(host, R.string.wizard_enable_no)
				},
				R.string.wizard_enable, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						final int optId = buttonView.getId();
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", optId, buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						settings.autoEnabled = optId == 0;
						settings.setSystemAutoBrightness(optId == 0, false);
						settings.saveSettings();
					}
				}
		);
	}

	/**
	 * The first entry of the preset names is left off, so choice i is array entry i+1, and the
	 * default of 2 picks array entry 3.
	 */
	private void addPresetsPage(final DialogBuilder builder) {
		final String[] presets = BaseFragment.getStringArrayRes(host, R.array.preset_names);
		addChoices(
				builder, Arrays.copyOfRange(presets, 1, presets.length),
				R.string.wizard_brightness, 2,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", buttonView.getId(), buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						// The preset is chosen by its shown text, not by its index.
						settings.setPreset(buttonView.getText().toString());
						settings.saveSettings();
					}
				}
		);
	}

	/**
	 * Index 0 is high, 1 medium and 2 low sensitivity; each case passes a fixed set of five values
	 * to setSensitivity.
	 */
	private void addSensitivityPage(final DialogBuilder builder) {
		addChoices(
				builder, new String[] {
					BaseFragment.getStringRes(host, R.string.wizard_sensitivity_high),
					BaseFragment.getStringRes(host, R.string.wizard_sensitivity_med),
					BaseFragment.getStringRes(host, R.string.wizard_sensitivity_low)
				},
				R.string.wizard_sensitivity, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						final int optId = buttonView.getId();
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", optId, buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						switch (optId) {
						case 0:
							settings.setSensitivity(100, 2, 750, 0, 20);
							break;
						case 1:
							settings.setSensitivity(100, 5, 1500, 3000, 30);
							break;
						case 2:
							settings.setSensitivity(100, 20, 3000, 10000, 40);
							break;
						}
						settings.saveSettings();
					}
				}
		);
	}

	private void addSteadyScreenPage(final DialogBuilder builder) {
		addChoices(
				builder, new String[] {
					BaseFragment.getStringRes(host, R.string.screen_touch_wizard_yes),
					BaseFragment.getStringRes(host, R.string.screen_touch_wizard_no)
				},
				R.string.screen_touch_wizard, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						final int optId = buttonView.getId();
						TalvenexLog.info("Settings.Wizard", "Wizard setting selected %d %s", optId, buttonView.getText().toString());
						final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
						// Choice 0 stores 30, and choice 1 stores 0.
						settings.screenTouch = optId == 0 ? 30 : 0;
						settings.saveSettings();
					}
				}
		);
	}

	/**
	 * On choice 0 it opens the usage-access dialog and adds the package installer to the
	 * comma-separated excluded apps list, then saves.
	 */
	private void addTopActivityPage(final DialogBuilder builder) {
		addChoices(
				builder, new String[] {
					BaseFragment.getStringRes(host, R.string.wizard_enable_yes),
					BaseFragment.getStringRes(host, R.string.no_leave_disabled)
				},
				R.string.top_run_perm, 1,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if (!isChecked)
							return;
						if (buttonView.getId() == 0) {
		            		final BrightnessSettings settings = new BrightnessSettings(host, new LuxCurve(host));
		            		new ForegroundAppTracker(host).showUsageAccessDialog(false);
		            		// This is a plain substring test on the whole string, not a match
		            		// against single entries.
		            		if (!settings.excludedApps.contains("com.android.packageinstaller")) {
		            			// A two-character value such as ",," is replaced outright.
		            			// Otherwise the entry is appended and the existing string is
		            			// assumed to end with a comma: ",a.b," becomes
		            			// ",a.b,com.android.packageinstaller,".
		            			if (settings.excludedApps.length() == 2)
		            				settings.excludedApps = ",com.android.packageinstaller,";
		            			else
		            				settings.excludedApps += "com.android.packageinstaller,";
		            		}

		            		settings.saveSettings();
						}
					}
				}
		);
	}

	/**
	 * This page is the first in the list. It sets the negative button after showStep has set
	 * Previous, so here that button reads Cancel with no callback.
	 */
	private void addWelcomePage(final DialogBuilder builder) {
		builder.setMessage(R.string.wizard_intro);
		builder.setNegativeButton(R.string.cancel, null);
	}

	/**
	 * Reads the stored sensor name, usage access and accessibility state, and adds CAMERAS,
	 * TOP_ACTIVITY or ACCESSIBILITY only when that state calls for the step. This yields seven to
	 * ten steps, always ending with FINISH_UP.
	 */
	private void buildSteps() {
		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(host);
		final String sensor = prefs.getString("sensor_lux", "");
		// The sensor counts as missing when the stored value is empty or equals the one other
		// value tested here.
		final boolean missingSensor = "".equals(sensor) || "\ufffd".equals(sensor);
		final ForegroundAppTracker tracker = new ForegroundAppTracker(host);
		final boolean needsDangerousPerm = !tracker.hasUsageAccess();
		final boolean accessibilityEnabled = Auto_Brightness.isAccessibilityEnabled(host.getApplicationContext());

		steps.clear();
		steps.add(Step.WELCOME);
		steps.add(Step.PRESETS);
		steps.add(Step.SENSITIVITY);
		steps.add(Step.CHARGING);
		steps.add(Step.STEADY_SCREEN);
		steps.add(Step.ENABLING);

		if (missingSensor)
			steps.add(Step.CAMERAS);
		if (needsDangerousPerm)
			steps.add(Step.TOP_ACTIVITY);
		if (!accessibilityEnabled)
			steps.add(Step.ACCESSIBILITY);
		steps.add(Step.FINISH_UP);
	}

	public void showStep(final Step step) {
		// Refreshed on every step so that pages attach to whichever activity is active now.
		host = BaseActivity.activeInstance.get();

		if (step == Step.INIT) {
			buildSteps();
			showStep(steps.get(0));
			return;
		}

		final DialogBuilder builder = new DialogBuilder(host);

		// The position is one-based: the third step of an eight-step list passes 3 and 8 to the
		// title format.
		builder.setTitle(String.format(Locale.getDefault(), BaseFragment.getStringRes(host, R.string.wizard_title), steps.indexOf(step) + 1, steps.size()));

		builder.setPositiveButton(R.string.next, new ButtonCallback() {

			@Override
			public boolean onClick(final Dialog dialog) {
				// The index is looked up at click time in the shared list. FINISH_UP replaces this
				// button, so Next is never pressed on the last entry.
				showStep(steps.get(steps.indexOf(step) + 1));
				return true;
			}
		});

		builder.setNegativeButton(R.string.previous, new ButtonCallback() {

			@Override
			public boolean onClick(final Dialog dialog) {
				showStep(steps.get(steps.indexOf(step) - 1));
				return true;
			}
		});

		final ScrollView scrollView = new ScrollView(host);

		switch (step) {
		case ACCESSIBILITY:
			addAccessibilityPage(builder);
			break;

		case CAMERAS:
			addCamerasPage(builder);
			break;

		case CHARGING:
			addChargingPage(builder);
			break;

		case ENABLING:
			addEnablingPage(builder);
			break;

		case PRESETS:
			addPresetsPage(builder);
			break;

		case SENSITIVITY:
			addSensitivityPage(builder);
			break;

		case STEADY_SCREEN:
			addSteadyScreenPage(builder);
			break;

		case TOP_ACTIVITY:
			addTopActivityPage(builder);
			break;

		case WELCOME:
			addWelcomePage(builder);
			break;

		// Builds its own scrolling view with the closing texts, a Graph of the current LuxCurve
		// (which reflects the choices just saved) and a tappable link to the manual.
		case FINISH_UP:
			final LinearLayout container = createContainer(host, 0, 0);
			container.addView(createTextView(host, BaseFragment.getStringRes(host, R.string.wizard_done_1), android.R.attr.textAppearanceMedium, 0));
			container.addView(createTextView(host, BaseFragment.getStringRes(host, R.string.wizard_done_2), android.R.attr.textAppearanceSmall, 0));
			container.addView(createTextView(host, BaseFragment.getStringRes(host, R.string.wizard_done_3), android.R.attr.textAppearanceMedium, 0));
			final Graph curveView = new Graph(host, null);
			curveView.curve = new LuxCurve(host);
			container.addView(curveView);
			container.addView(createTextView(host, BaseFragment.getStringRes(host, R.string.wizard_done_4), android.R.attr.textAppearanceMedium, 0));

			final TextView wwwView = createTextView(host, BaseFragment.getStringRes(host, R.string.manual_www), android.R.attr.textAppearanceLarge, 0);
			wwwView.setTextColor(host.getResources().getColor(R.color.colorAccent));
			wwwView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					host.startActivity(
							new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse(host.getFormattedString(R.string.www_manual))));
				}
			});
			container.addView(wwwView);
			scrollView.addView(container);
			builder.setCustomView(scrollView);
			// Replaces Next, since FINISH_UP has no following step.
			builder.setPositiveButton(R.string.done, new ButtonCallback() {

				@Override
				public boolean onClick(final Dialog dialog) {
					dialog.dismiss();
					// Recreating the host makes it show the new settings; any exception is logged
					// and the callback still returns true.
					try {
						host.recreate();
					}
					catch (final Exception e) {
						TalvenexLog.exception("Settings.Wizard", e);
					}
					return true;
				}
			});
			break;

		default:
			return;
		}
		builder.showWithTag("wizard");
	}
}
