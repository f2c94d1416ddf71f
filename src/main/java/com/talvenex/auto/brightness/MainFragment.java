/*
 * Drives the main screen: it shows live sensor readings, the brightness graph and preset buttons,
 * and binds them to a running Auto_Brightness_Service. onResume calls initViews, which resets the
 * cached readings and builds a fresh GraphController and PresetMenu. When the activity already
 * holds a service, attachService adopts that service's settings and curve and registers this
 * fragment as a listener, and onPause unregisters it. The attach callback rewrites only the labels
 * whose value changed and moves the graph marker. Apply and reject end a manual graph edit, and a
 * long press on the proximity value opens a developer dialog.
 */
package com.talvenex.auto.brightness;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.graph.ServiceListener;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.widget.Switch;

import java.util.Locale;

public class MainFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, ServiceListener,
			SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
	/**
	 * Last values written to the labels; attach compares against them so unchanged text is not
	 * rewritten.
	 */
	double lastLuxPower;
	double lastProximityPower;
	int lastLux;

	int lastProximity;
	/**
	 * Held in percent: the service's 0-255 brightness divided by 2.55 and truncated.
	 */
	int lastBrightness;

    /**
     * These reference the service's settings and curve while attached; detachService sets the
     * profile to null and swaps in a new curve.
     */
    protected BrightnessSettings currentProfile = null;
    protected LuxCurve currentCurve = null;

    GraphController graphController = null;
    PresetMenu presetMenu = null;

	//region Implemented methods

	private void showDeveloperDialog()
	{
		// The dialog edits the service's camera and currentProfile, so without both it is not shown.
		Auto_Brightness_Service service = ((Auto_Brightness) requireActivity()).service;
		if(service == null || currentProfile == null)
			return;
		final CameraSensor camera = service.cameraSensor;
		View view = getLayoutInflater().inflate(R.layout.developer_options, null);
		view.setBackgroundColor(0);
		final EditText logLevel = view.findViewById(R.id.devops_log_level);
		final CheckBox cameraSupport = view.findViewById(R.id.devops_cam_support);
		final CheckBox cameraLog = view.findViewById(R.id.devops_cam_log);
		final CheckBox cameraSave = view.findViewById(R.id.devops_cam_last_pic);
		final Switch cameraApi = view.findViewById(R.id.devops_cam_api);
		final EditText serviceRestart = view.findViewById(R.id.devops_service_keep_alive);
		logLevel.setText(String.format(Locale.getDefault(), "%d", TalvenexLog.verbosity));
		cameraSupport.setChecked(currentProfile.camSupport);
		cameraLog.setChecked(camera.logEnabled);
		cameraSave.setChecked(camera.saveImages);
		// The API switch shows as on only when the sensor in use is exactly a Camera2Sensor.
		cameraApi.setChecked(camera.getClass() == Camera2Sensor.class);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			//  Camera2 API available only since SDK 21
			view.findViewById(R.id.devops_cam_api_view).setVisibility(View.GONE);
		}
        // The restart field shows and edits the profile's alarmInterval.
        serviceRestart.setText(String.format(Locale.getDefault(), "%d", currentProfile.alarmInterval));

		DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(requireActivity());
		builder.setTitle("Developer support");
        builder.setCustomView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogWrapper.ButtonCallback()
		{
			@Override
			public boolean onClick(Dialog dialog)
			{
				// Both numbers are parsed before anything changes; empty or non-numeric text keeps
				// the dialog open.
				int verbosity, alarmInterval;
				try {
					verbosity = Integer.parseInt(logLevel.getText().toString());
					alarmInterval = Integer.parseInt(serviceRestart.getText().toString());
				} catch(NumberFormatException e) {
					return false;
				}
				TalvenexLog.verbosity = verbosity;
				currentProfile.camSupport = cameraSupport.isChecked();
                currentProfile.alarmInterval = alarmInterval;
                // camV2 can only become true on Lollipop or later, whatever state the hidden
                // switch is in.
                currentProfile.camV2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraApi.isChecked();
                currentProfile.saveSettings();
				// The profile values are persisted by saveSettings above, while the log and image
				// flags are set only on the live camera sensor object.
				camera.logEnabled = cameraLog.isChecked();
				camera.saveImages = cameraSave.isChecked();
				return true;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
        builder.showWithTag("developer_dialog");
	}

	private void setLabelText(int resId, String str)
	{
		Activity activity = requireActivity();
		if(activity == null)
			return;
		((TextView) activity.findViewById(resId)).setText(str);
	}

    protected void initViews(View view)
    {
		Auto_Brightness activity;

        // -1 cannot match a normal reading, so the next attach call refreshes every label.
        lastBrightness = lastLux = lastProximity = -1;
        lastLuxPower = lastProximityPower = -1;
		// The view's context is cast to the Auto_Brightness activity, and the cast throws if it is
		// anything else.
		activity = (Auto_Brightness) view.getContext();
        TalvenexLog.info("main.initialize", "activity %s null", activity == null ? "==" : "<>");

        // A new controller and preset menu are built on every call, which means on every resume.
        graphController = new GraphController(activity, this, view.findViewById(R.id.graph));
        presetMenu = new PresetMenu(activity, this);

        // The service is attached before the curve fallback below, so the service's curve is used
        // whenever one is available.
        if(activity != null && activity.service != null)
            attachService(view, activity, activity.service);

		// A new LuxCurve is created only when no curve is held yet; dirty is set in either case.
		if(currentCurve == null)
		    currentCurve = new LuxCurve(activity);
		currentCurve.dirty = true;

		CompoundButton toggle = view.findViewById(R.id.switch_track);
		toggle.setOnCheckedChangeListener(graphController);
		// Tracking is switched back on each time the views are initialised; setChecked reaches the
		// controller's listener only when the state actually changes.
		toggle.setChecked(true);
        graphController.refreshGraph();

        View valueText = view.findViewById(R.id.proximity_value);
        // This long press is the only caller of showDeveloperDialog.
        valueText.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                showDeveloperDialog();
                return true;
            }
        });
        Button pointApply = view.findViewById(R.id.point_apply);
        pointApply.setOnClickListener(this);
        Button pointReject = view.findViewById(R.id.point_reject);
        pointReject.setOnClickListener(this);

        // refreshPresetButtons reads currentProfile.profiles, so the preset row is rebuilt only
        // when a profile is held.
        if(currentProfile != null)
        {
            CompoundButton autoSwitch = view.findViewById(R.id.switch_ab);
            if (autoSwitch != null)
                autoSwitch.setChecked(currentProfile.autoEnabled);
            presetMenu.refreshPresetButtons(view);

            graphController.refreshGraph();
        }
    }

    /**
     * Attaches the fragment to the service's settings and curve and registers it as a service listener.
     */
    protected void attachService(View view, Auto_Brightness activity, Auto_Brightness_Service service)
    {
        if(service == null)
            return;
        // The profile must be set before the preset buttons are refreshed, because
        // refreshPresetButtons reads its profile list.
        currentProfile = service.settings;
        if(view != null)
            presetMenu.refreshPresetButtons(view);
        currentCurve = service.curvePoints;
        CompoundButton autoSwitch = activity.findViewById(R.id.switch_ab);
        if(autoSwitch != null)
        {
            autoSwitch.setChecked(currentProfile.autoEnabled);
            // The listener is attached after setChecked, so restoring the saved state does not
            // write it back to the profile.
            autoSwitch.setOnCheckedChangeListener(this);
        }
        if(graphController != null)
            graphController.refreshGraph();
        // Registers for the attach callback; onPause or detachService removes the registration.
        service.addListener(this);
    }

    protected void detachService(Auto_Brightness activity, Auto_Brightness_Service service)
    {
        currentProfile = null;
        // A new LuxCurve replaces the service's curve, so the graph stops showing service data.
        currentCurve = new LuxCurve(activity);
        graphController.refreshGraph();
        if(service != null)
            service.removeListener(this);
    }

    /**
     * Pushes the brightness to the service and moves the graph point.
     * @param lux       Current sensor lux value
     * @param brightness    Current brightness value
     */
    protected void updateFromSensor(double lux, double brightness)
    {
        // The brightness is applied to the service first; the marker then moves only if tracking
        // is on.
        graphController.setServiceBrightness((int) brightness);
        graphController.updateGraphPoint(lux, brightness);
    }

	//endregion

    //
    // Activity methods
    //

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(presetMenu.handleMenuItem(item))
            return true;

        return super.onContextItemSelected(item);
    }

	@Override
	public void attach(Auto_Brightness_Service caller)
	{
		// Readings that arrive after the view is gone are ignored.
		if(getView() == null)
			return;
		if(lastLux != (int) caller.sensorLux)
		{
			// RTL layouts print the same two arguments in reverse order, as max / current, through
			// positional specifiers.
			setLabelText(R.id.lux_value, String.format(Locale.getDefault(),
                    LocaleManager.isRtl ? "%2$d / %1$d" : "%1$d / %2$d", (int) caller.sensorLux, (int) caller.lightMaxRange));
			lastLux = (int) caller.sensorLux;
		}
		if(lastLuxPower != caller.lightPower)
		{
			setLabelText(R.id.sensor_lux_power, String.format(Locale.getDefault(), "%.2f", caller.lightPower));
			lastLuxPower = caller.lightPower;
		}
		// Compared in whole percent, so smaller changes cause no redraw; for example 128 / 2.55 =
		// 50.19 becomes 50.
		if(lastBrightness != (int) (caller.brightness / 2.55f))
		{
			lastBrightness = (int) (caller.brightness / 2.55f);
			setLabelText(R.id.brightness_value, String.format(Locale.getDefault(), "%d", lastBrightness));
		}
		if(lastProximity != (int) caller.proximityValue)
		{
            // Same swap as the lux label, here done by passing the arguments in reversed order.
            if(LocaleManager.isRtl)
                setLabelText(R.id.proximity_value, String.format(Locale.getDefault(), "%d / %d",
                        (int) caller.proximityMaxRange, (int) caller.proximityValue));
            else
    			setLabelText(R.id.proximity_value, String.format(Locale.getDefault(), "%d / %d",
                        (int) caller.proximityValue, (int) caller.proximityMaxRange));
			lastProximity = (int) caller.proximityValue;
		}
		if(lastProximityPower != caller.proximityPower)
		{
			setLabelText(R.id.sensor_proximity_power, String.format(Locale.getDefault(), "%.2f", caller.proximityPower));
			lastProximityPower = caller.proximityPower;
		}
		graphController.updateGraphPoint(caller.sensorLux, caller.lastBrightness);
	}

    //
    // Fragment methods
    //
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Listens for enable_auto changes made outside this screen so the switch stays in step.
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(this);
        // A separate layout is inflated for right-to-left locales.
        return inflater.inflate(LocaleManager.isRtl ? R.layout.main_rtl : R.layout.main, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Auto_Brightness caller = (Auto_Brightness) requireActivity();
        caller.refreshFragment(this);
    }

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Switch changes are ignored until a service profile is attached.
		if(currentProfile != null)
		    currentProfile.setAutoEnabled(isChecked);
	}

	@Override
	public void onClick(View v)
	{
        boolean saveSettings = false;

		Auto_Brightness mainActivity = (Auto_Brightness) requireActivity();
		if(TalvenexLog.verbosity >= 7)
			TalvenexLog.info("Auto_Brightness.luxPointClick", "luxPointClick");
		// Apply keeps the edited point, lets the curve adjust its neighbours, and marks the preset
		// as custom; reject removes the selected point.
		if(v.getId() == R.id.point_apply)
		{
			currentCurve.adjustNeighbors();
            if(currentProfile != null)
                currentProfile.preset = getString(R.string.preset_custom);
			saveSettings = true;
		} else
		{
			currentCurve.removeSelected();
		}

        // Both paths cancel the pending reject timer, turn tracking back on and re-apply the live
        // sensor value. The graph is saved only on apply and only while a service and a profile
        // are present.
        graphController.cancelReject();
        CompoundButton toggle = mainActivity.findViewById(R.id.switch_track);
        toggle.setChecked(true);
        if(mainActivity.service != null)
        {
            updateFromSensor(mainActivity.service.sensorLux, mainActivity.service.lastBrightness);
            if(saveSettings && currentProfile != null)
                currentProfile.saveActiveGraph();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        presetMenu.showPresetMenu(menu, v, menuInfo);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Activity caller = getActivity();
		// Only enable_auto is mirrored; setChecked then fires onCheckedChanged, which passes the
		// value to the profile if one is attached.
		if(key.equals("enable_auto") && caller != null)
		{
			CompoundButton toggle = caller.findViewById(R.id.switch_ab);
			if(toggle != null)
				toggle.setChecked(sharedPreferences.getBoolean(key, false));
		}
    }

    @Override
    public void onPause()
    {
        TalvenexLog.info("fragment", "onPause");

        Auto_Brightness caller = (Auto_Brightness) requireActivity();
        Auto_Brightness_Service service = caller.service;
        // Pairs with the registration made through initViews on resume, so a paused fragment
        // receives no readings.
        if(service != null)
            service.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        TalvenexLog.info("main", "onResume");
        super.onResume();
        // initViews rebuilds the controllers and bindings from scratch on every resume.
        initViews(getView());
    }
}
