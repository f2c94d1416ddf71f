/*
 * Keeps the auto-brightness configuration in public fields that mirror the default
 * SharedPreferences. The constructor loads them, and saveSettings writes every field back in one
 * edit. The object listens for preference changes, so an edit made elsewhere causes a full reload;
 * the saving flag keeps its own writes from doing the same. Presets, stored profiles and the
 * active graph all become curve strings through the LuxCurve controller's serialize and
 * parseCurve. Each load detects sensor names only when none are stored, then runs a version-based
 * migration and writes defaults when needed.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.Prefs;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.device.WriteSettingsPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BrightnessSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    private LuxCurve controller;

    /**
     * True only while this object writes preferences itself. The change listener and the
     * sensor-detection check in loadSettings both test it, so a write can't trigger a reload of
     * the settings being written.
     */
    public boolean saving;
    public String preset;
    public String luxSensor;
    public String proximitySensor;
    public String luxSensorOptions;
    public int luxSensorKernelFreq;
    public String activeGraph;
    public boolean autoEnabled;
    public boolean killSystem;
    public int disableOnSun;
    /**
     * While in memory, excludedApps is wrapped in leading and trailing commas whenever it is
     * non-empty, and saveSettings strips them again; for example, a stored "a,b" loads as ",a,b,".
     */
    public String excludedApps, frontCameraSensor, backCameraSensor;
    public boolean enableLux;
    public boolean enableProximity;
    public boolean updateSystem, updateSystemOnly;
    public boolean startOnScreenOn;
    public boolean cameraFrontEnabled, cameraBackEnabled;
    public boolean camSupport;
    private Context context;
    /**
     * List position i is stored under the keys profile_{i+1}_name and profile_{i+1}_data.
     */
    public List<PresetEntry> profiles;
    /**
     * A selectedProfileIndex of -1 means no profile is selected.
     */
    public int notificationType, selectedProfileIndex, savedSensorValue;
    public int screenTouch, screenTouchRecalc, alarmInterval;
    public int widgetGraphSamples, widgetGraphTime, widgetColor, widgetStatsInterval;
    public int updateSystemRange;
    public boolean camV2;
    /**
     * A fraction that is stored as a whole-number percent; a stored 25 loads as 0.25.
     */
    public float superdimThreshold;
    public int cameraReadInterval;
    public boolean sensorDefibrillator;
    public int luxOverride;
    public int graphEditSensitivity, graphAbortTimeout;
    /**
     * Set when an int key is missing or unparsable, or when the app version differs from the
     * stored one; it makes loadSettings write all settings back.
     */
    public boolean defaultsNeeded;
    public int sensitivityUpdateRate, sensitivityJitter, sensitivityAvgTime, sensitivityAvgDown, sensitivityAvgOverride;
    public int vabOffOverride;
    public int extraType, extraPercent;
    public int extraTypePerm, extraPercentPerm;
    public int appVersionCode;
    /**
     * The last_app_ver read by the first load in this process; later loads leave it unchanged,
     * even after saveSettings has stored the current version.
     */
    public static Integer initialLastAppVersion = null;

    /**
     * loadSettings runs before the listener is registered, so the preference writes made during
     * the first load don't call back into this object.
     */
    BrightnessSettings(Context context, LuxCurve controller) {
        this.context = context;
        this.controller = controller;

        profiles = new ArrayList<>();

        saving = false;
        loadSettings();

        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Describes the default light and proximity sensors as "vendor vVERSION POWERmA", using an
     * empty string for a missing sensor, and stores the results under sensor_lux_options,
     * sensor_lux and sensor_proximity.
     */
    private void detectSensors() {
        Sensor sl, sp;
        SensorManager sm;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sl = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sl == null) { luxSensorOptions = ""; luxSensor = ""; }
        else {
            // Locale.GERMAN formats the power with a decimal comma, so a power of 0.75 gives
            // "0,75mA".
            luxSensor = String.format(Locale.GERMAN, "%s v%d %.2fmA", sl.getVendor(), sl.getVersion(), sl.getPower());
            luxSensorOptions = luxSensor +"\n";
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing the marker instead of an empty string makes the loadSettings check skip
        // detection on later loads.
        if (luxSensorOptions.length()==0)
            luxSensorOptions = "\ufffd";
        editor = prefs.edit();
        editor.putString("sensor_lux_options", luxSensorOptions);
        editor.apply();
        if (TalvenexLog.verbosity>=1) TalvenexLog.info("Auto_Brightness_Settings.checkHardware", "Lux sensor - OS provided: ["+ luxSensor + "] lux options: " + luxSensorOptions);
        // from now on use lux options
        if (luxSensor.length() == 0)
            if (luxSensorOptions.length() > 1) {
                // Takes the first line of the options list as the sensor name; an options string
                // of length 1 is the marker alone, which leaves luxSensor empty.
                luxSensor = luxSensorOptions.split(Pattern.quote("\n"))[0];
                if (TalvenexLog.verbosity>=1) TalvenexLog.info("Auto_Brightness_Settings.checkHardware", "No OS provided sensor, chose "+ luxSensor);
            }

        sp = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sp == null) proximitySensor = "";
        else proximitySensor = String.format(Locale.GERMAN, "%s v%d %.2fmA", sp.getVendor(), sp.getVersion(), sp.getPower());

        editor = prefs.edit();
        editor.putString("sensor_lux", luxSensor);
        editor.putString("sensor_proximity", proximitySensor);
        editor.apply();
    }

    /**
     * Compares the preset string with the localized preset names and loads the matching curve
     * preset, 0 to 5. An unmatched string leaves the curve as it is, but the curve is still
     * serialized into activeGraph.
     */
    private void applyPreset(boolean saveAfter) {
        if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_TFT_normal)))
            controller.loadPreset(0);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_TFT_bright)))
            controller.loadPreset(1);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_AMOLED)))
            controller.loadPreset(2);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_AMOLED_bright)))
            controller.loadPreset(3);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_AMOLED_dim)))
            controller.loadPreset(4);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_AMOLED_dim)))
            controller.loadPreset(4);
        else if (preset.equals(BaseFragment.getStringRes(context, R.string.preset_S_Curve)))
            controller.loadPreset(5);
        activeGraph = controller.serialize();

        if (saveAfter) this.saveSettings();
    }

    /**
     * Runs only on an upgrade from a version below 84 to exactly 85. A lastAppVersion of -1 means
     * no version was stored, and then the list is reset to the package installer alone. Otherwise
     * the wrapping commas that loadSettings added are stripped; for example, ",a,b," becomes
     * "a,b".
     */
    private void migrateExcludedApps(int lastAppVersion, int nextAppVersion) {
        if (lastAppVersion >= 84) return;
        if (nextAppVersion != 85) return;

        if (lastAppVersion == -1)
            this.excludedApps = "com.android.packageinstaller";
        else if (this.excludedApps.startsWith(","))
            this.excludedApps = this.excludedApps.substring(1, this.excludedApps.length() - 1);

        // Adds a separating comma only when the list is not empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.excludedApps += (this.excludedApps.equals("")?"":",") + "com.talvenex.lock_screen";

        // Wraps the list in commas again to match the in-memory form that loadSettings produces.
        if (this.excludedApps.length() > 0)
            this.excludedApps = "," + this.excludedApps + ",";
    }

    /**
     * Does nothing without a selection. saveSettings then writes the smaller profile_count, and
     * loadSettings reads only that many profile keys.
     */
    public void removeSelectedProfile() {
        if (selectedProfileIndex == -1) return;
        profiles.remove(selectedProfileIndex);
        // Nothing is selected afterwards, so a later saveProfile adds a new entry.
        selectedProfileIndex = -1;
        this.saveSettings();
    }

    /**
     * Passing false for onlyIfDifferent always writes the system mode: enabling this app's control
     * switches the system to manual brightness, and disabling it switches the system back to
     * automatic.
     */
    protected void setAutoEnabled(boolean enabled) {
        autoEnabled = enabled;
        setSystemAutoBrightness(enabled, false);

        saveSettings();
    }

    public void unregisterListener() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * When killSystem is true, system automatic brightness is off (the manual mode). With
     * onlyIfDifferent set, the write is skipped if killSystem already equals enabled.
     */
    @SuppressLint("InlinedApi")
    public void setSystemAutoBrightness(boolean enabled, boolean onlyIfDifferent) {
        int newValue;

        if (onlyIfDifferent && (killSystem == enabled)) return;

        killSystem = enabled;
        if (TalvenexLog.verbosity>5) TalvenexLog.info("KillSys","Setting system AB to %b", !killSystem);
        newValue = enabled?Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        WriteSettingsPermission.putSetting(context, Settings.System.SCREEN_BRIGHTNESS_MODE, newValue);
    }

    /**
     * Reads every field with its default; int fields go through getIntSafe so that values stored
     * as strings still load. Sensor names are read first because the lux, proximity and camera
     * enable flags need non-empty names. The method then rebuilds the profiles, applies the curve,
     * checks the app version and saves if defaults were used.
     */
    void loadSettings() {
        SharedPreferences prefs;
        int i, profilesCount;
        String name, data;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        defaultsNeeded = false;

        excludedApps = prefs.getString("excluded_apps", "com.android.packageinstaller");
        if (excludedApps.length()>0) excludedApps = "," + excludedApps + ",";

        luxSensor = prefs.getString("sensor_lux", "");
        luxSensorOptions = prefs.getString("sensor_lux_options", "").trim();
        luxSensorKernelFreq = getIntSafe(prefs, "sensor_lux_kernel_freq", 250);
        proximitySensor = prefs.getString("sensor_proximity", "");

        frontCameraSensor = prefs.getString("sensor_camera_front", "");
        backCameraSensor = prefs.getString("sensor_camera_back", "");

        // Detection runs when either string is empty, unless the options hold the no-sensor marker
        // or a save is in progress.
        if (((luxSensorOptions.length()==0)||
                (luxSensor.length()==0))&& !luxSensorOptions.equals("\ufffd") && !saving)
            detectSensors();

        autoEnabled = prefs.getBoolean("enable_auto", false);
        killSystem = prefs.getBoolean("kill_sys", false);
        updateSystem = prefs.getBoolean("update_system", false);
        updateSystemRange = prefs.getInt("update_system_range", 255);
        updateSystemOnly = prefs.getBoolean("update_system_only", false);
        startOnScreenOn = prefs.getBoolean("start_on_screen_on", false);
        disableOnSun = prefs.getInt("disable_on_sun", 15000);
        notificationType = prefs.getInt("notification_type", 1);
        alarmInterval = prefs.getInt("alarm_interval", 0);
        // A flag stays off whenever its sensor has no stored name, whatever the stored preference
        // says.
        enableLux = prefs.getBoolean("enable_lux", true) && (luxSensor.length()>0);
        enableProximity = prefs.getBoolean("enable_proximity", false) && (proximitySensor.length()>0);
        screenTouch = getIntSafe(prefs, "screen_touch", 0);
        screenTouchRecalc = getIntSafe(prefs, "screen_touch_recalc", 3);
        camSupport = prefs.getBoolean("cam_support", false);
        cameraFrontEnabled = prefs.getBoolean("enable_camera_front", false) && (frontCameraSensor.length()>0) && camSupport;
        cameraBackEnabled = prefs.getBoolean("enable_camera_back", false) && (backCameraSensor.length()>0) && camSupport;
        camV2 = prefs.getBoolean("cam_v2", false);
        cameraReadInterval = getIntSafe(prefs, "cam_read_interval", 5);
        sensorDefibrillator = prefs.getBoolean("sensor_defibrilator", false);
        luxOverride = getIntSafe(prefs, "lux_override", 0);
        vabOffOverride = getIntSafe(prefs, "vab_off_override", 0);
        extraType = getIntSafe(prefs, "extra_type", 3);
        extraPercent = getIntSafe(prefs, "extra_percent", 10);
        extraTypePerm = getIntSafe(prefs, "extra_type_perm", 2);
        extraPercentPerm = getIntSafe(prefs, "extra_percent_perm", 0);

        sensitivityUpdateRate = getIntSafe(prefs, "sensitivity_update_rate", 100);
        sensitivityJitter = getIntSafe(prefs, "sensitivity_jitter", 10);
        sensitivityAvgTime = getIntSafe(prefs, "sensitivity_avg_time", 2000);
        sensitivityAvgDown = getIntSafe(prefs, "sensitivity_avg_down", 0);
        sensitivityAvgOverride = getIntSafe(prefs, "sensitivity_avg_override", 30);
        // A stored 25 becomes 0.25.
        superdimThreshold = (float) (getIntSafe(prefs, "superdim_threshold", 0) / 100.0);

        preset = prefs.getString("preset", "");
        graphEditSensitivity = getIntSafe(prefs, "graph_edit_sensitivity", 50);
        graphAbortTimeout = getIntSafe(prefs, "graph_abort_timeout", 10);

        profilesCount = getIntSafe(prefs, "profile_count", 0);
        profiles.clear();
        // Counts down and inserts each profile at the front, so index 0 is profile_1; with a count
        // of 2, profile_2 is added first, then profile_1 goes in front of it, giving [p1, p2].
        i = profilesCount;
        while (i>0) {
            name = prefs.getString(String.format(Locale.GERMAN, "profile_%d_name", i), "");
            data = prefs.getString(String.format(Locale.GERMAN, "profile_%d_data", i), "");
            profiles.add(0, new PresetEntry(name, data));
            i -= 1;
        }
        // Every load clears the selection.
        selectedProfileIndex = -1;

        savedSensorValue = getIntSafe(prefs, "saved_sensor_value", 1);

        widgetGraphSamples = getIntSafe(prefs, "widget_graph_samples", 400);
        widgetGraphTime = getIntSafe(prefs, "widget_graph_time", 86400);
        widgetStatsInterval = getIntSafe(prefs, "widget_stats_interval", 20);
        widgetColor = getIntSafe(prefs, "widget_color", 0);

        activeGraph = prefs.getString("active_graph", "");
        applyActiveGraph();

        try {
            // If the package lookup throws, the migration and the version comparison are skipped,
            // and appVersionCode keeps its earlier value (0 on the first load).
            int lastAppVer = getIntSafe(prefs, "last_app_ver", -1);
            if (initialLastAppVersion == null) initialLastAppVersion = lastAppVer;
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            migrateExcludedApps(lastAppVer, appVersionCode);
            if (lastAppVer != appVersionCode) {
                defaultsNeeded = true;
            }
        } catch (Exception ignored) {
        }

        // Writes all settings when a default was used, the version changed, or the first-save
        // marker is missing.
        if (defaultsNeeded || !prefs.getBoolean("defaults_stored", false))
            saveSettings();
    }

    /**
     * An empty string means no graph is stored, and the controller's current curve is kept.
     */
    public void applyActiveGraph() {
        if (!activeGraph.equals(""))
            controller.parseCurve(activeGraph);
    }

    /**
     * Selects the first profile whose name matches; if none matches, the earlier selection stays.
     */
    public void selectProfile(String name) {
        int i;

        for (i = 0; i < profiles.size(); i++)
            if (profiles.get(i).name.equals(name)) {
                selectedProfileIndex = i;
                break;
            }
    }

    /**
     * The sentinel -4382553 tells a missing key apart from a stored int; a stored value equal to
     * the sentinel also counts as missing. getInt throws ClassCastException when a String is
     * stored under the key, and the value is then parsed, so "250" gives 250. If parsing fails,
     * defaultVal is returned and defaultsNeeded is set.
     */
    int getIntSafe(SharedPreferences prefs, String name, int defaultVal) {
        String val;
        int valInt = defaultVal;

        try {
            valInt = prefs.getInt(name, -4382553);
            if ( valInt == -4382553 ) {
                defaultsNeeded = true;
                valInt = defaultVal;
            }
        } catch (Exception e) {
            val = prefs.getString(name, "");
            try { valInt = Integer.parseInt(val); }
            catch (Exception ignored) { defaultsNeeded = true; }
        }
        return valInt;
    }

    public void saveActiveGraph() {
        activeGraph = controller.serialize();
        saveSettings();
    }

    /**
     * Without a selection, a new entry is appended, even when another entry already has this name.
     * With a selection, that entry's name and curve are overwritten.
     */
    public void saveProfile(String name) {
        PresetEntry entry;

        if (selectedProfileIndex == -1) {
            entry = new PresetEntry(name, "");
            profiles.add(entry);
        } else entry = profiles.get(selectedProfileIndex);

        entry.name = name;
        entry.data = controller.serialize();
        saveSettings();
    }

    /**
     * Writes only this one key, and only when the value has changed. The saving flag is set around
     * the write so the listener ignores it.
     */
    public void setSavedSensorValue(int newValue) {
        if (newValue != savedSensorValue) {
            savedSensorValue = newValue;
            saving = true;
            new Prefs(context).putInt("saved_sensor_value", savedSensorValue);
            saving = false;
        }
    }

    /**
     * Applies the preset to the curve and activeGraph but does not persist them.
     */
    public void setPreset(String newPreset) {
        preset = newPreset;
        applyPreset(false);
    }

    /**
     * Loads the named profile's curve into the controller, then clears the selection so that a
     * later saveProfile appends a new entry. The resulting curve is saved as the active graph.
     */
    public void activateProfile(String name) {
        if (TalvenexLog.verbosity >= 3)
            TalvenexLog.info("Auto_Brightness_Settings.setProfile", "Setting profile to %s", name);

        selectProfile(name);
        if (selectedProfileIndex !=-1) controller.parseCurve(profiles.get(selectedProfileIndex).data);
        selectedProfileIndex = -1;
        activeGraph = controller.serialize();
        saveSettings();
    }

    /* Reloads the settings on changes to the SharedPreferences that were not made by saveSettings() */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Skips changes made by this object's own writes, and skips the version key.
        if (saving || key.equals("last_app_ver")) return;
        if (TalvenexLog.verbosity >= 4) Log.i("vab.Settings.onSharedP", String.format("Setting changed %s", key));

        // A full reload runs first, so the handlers below see the new values, for example the new
        // preset string.
        loadSettings();

        // A preset chosen elsewhere is also persisted; a kill_sys change is pushed to the system
        // brightness mode.
        if (key.equals("preset")) applyPreset(true);
        if (key.equals("kill_sys")) setSystemAutoBrightness(killSystem, false);
        if (key.equals("active_graph")) applyActiveGraph();
    }

    /**
     * Sets the values in memory only; saveSettings persists them.
     */
    public void setSensitivity(int update, int jitter, int avgTime, int avgDown, int avgOverride) {
        sensitivityUpdateRate = update;
        sensitivityJitter = jitter;
        sensitivityAvgTime = avgTime;
        sensitivityAvgDown = avgDown;
        sensitivityAvgOverride = avgOverride;
    }

    /**
     * Writes every field in a single Prefs edit session; the finally block clears saving even if
     * the write throws.
     */
    public void saveSettings() {
        int i, percentSuperdim;
        Prefs prefs;

        saving = true; // prevent re-causing saveSettings() by onSharedPreferenceChanged()
        try {
            prefs = new Prefs(context);
            prefs.startEdit();

            // Strips the wrapping commas, so ",a,b," is stored as "a,b".
            prefs.putString("excluded_apps", excludedApps.length()>0?excludedApps.substring(1, excludedApps.length()-1):excludedApps);
            prefs.putBoolean("enable_auto", autoEnabled);
            prefs.putBoolean("kill_sys", killSystem);
            prefs.putBoolean("update_system", updateSystem);
            prefs.putInt("update_system_range", updateSystemRange);
            prefs.putBoolean("update_system_only", updateSystemOnly);
            prefs.putBoolean("start_on_screen_on", startOnScreenOn);
            prefs.putInt("disable_on_sun", disableOnSun);
            prefs.putInt("notification_type", notificationType);
            prefs.putInt("alarm_interval", alarmInterval);
            prefs.putBoolean("enable_lux", enableLux);
            prefs.putBoolean("enable_proximity", enableProximity);
            prefs.putInt("screen_touch", screenTouch);
            prefs.putInt("screen_touch_recalc", screenTouchRecalc);
            prefs.putBoolean("cam_support", camSupport);
            // A camera stays disabled in storage unless camSupport is set.
            prefs.putBoolean("enable_camera_front", cameraFrontEnabled && camSupport);
            prefs.putBoolean("enable_camera_back", cameraBackEnabled && camSupport);
            prefs.putBoolean("cam_v2", camV2);
            prefs.putString("sensor_camera_front", frontCameraSensor);
            prefs.putString("sensor_camera_back", backCameraSensor);

            prefs.putInt("sensor_lux_kernel_freq", luxSensorKernelFreq);
            prefs.putInt("cam_read_interval", cameraReadInterval);
            prefs.putBoolean("sensor_defibrilator", sensorDefibrillator);
            prefs.putInt("lux_override", luxOverride);
            prefs.putInt("vab_off_override", vabOffOverride);
            prefs.putInt("extra_type", extraType);
            prefs.putInt("extra_percent", extraPercent);
            prefs.putInt("extra_type_perm", extraTypePerm);
            prefs.putInt("extra_percent_perm", extraPercentPerm);
            prefs.putInt("sensitivity_update_rate", sensitivityUpdateRate);
            prefs.putInt("sensitivity_jitter", sensitivityJitter);
            prefs.putInt("sensitivity_avg_time", sensitivityAvgTime);
            prefs.putInt("sensitivity_avg_down", sensitivityAvgDown);
            prefs.putInt("sensitivity_avg_override", sensitivityAvgOverride);
            // Rounds to the nearest percent; 0.256 gives (int)(0.5 + 25.6), which is 26.
            percentSuperdim = (int) (0.5 + 100.0d * superdimThreshold);
            prefs.putInt("superdim_threshold", percentSuperdim);

            prefs.putString("preset", preset);
            prefs.putString("active_graph", activeGraph);
            prefs.putInt("graph_edit_sensitivity", graphEditSensitivity);
            prefs.putInt("graph_abort_timeout", graphAbortTimeout);

            // Profile keys are 1-based, matching the loop in loadSettings.
            prefs.putInt("profile_count", profiles.size());
            for (i = 0 ; i < profiles.size(); i++) {
                prefs.putString(String.format(Locale.GERMAN, "profile_%d_name", i + 1), profiles.get(i).name);
                prefs.putString(String.format(Locale.GERMAN, "profile_%d_data", i + 1), profiles.get(i).data);
            }

            prefs.putInt("widget_graph_samples", widgetGraphSamples);
            prefs.putInt("widget_graph_time", widgetGraphTime);
            prefs.putInt("widget_stats_interval", widgetStatsInterval);
            prefs.putInt("widget_color", widgetColor);

            prefs.putBoolean("defaults_stored", true);

            // Storing the current version stops the next load from setting defaultsNeeded again;
            // the listener ignores this key.
            prefs.putInt("last_app_ver", appVersionCode);

            prefs.commitEdit();
        } finally {
            saving = false;
        }
    }

    /**
     * Gives the milliseconds between widget graph samples; with the defaults this is 86400 * 1000
     * / 400 = 216000.
     */
    public int computeWidgetSampleInterval() { return (this. widgetGraphTime* 1000)/this.widgetGraphSamples; }
} // Class
