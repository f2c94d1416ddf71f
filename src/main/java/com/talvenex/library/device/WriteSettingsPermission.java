/*
 * Writes integer system settings once the app may modify them, and queues the writes until then.
 * putSetting writes through the content resolver if the instance registered under WRITE_SETTINGS
 * is granted. Otherwise it records the setting and value, keeps the context and shows the
 * rationale, whose OK button opens the system write-settings screen. When refreshAll later sees
 * the grant with entries pending, onGranted replays each through putSetting and clears the map.
 */
package com.talvenex.library.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class WriteSettingsPermission extends Permission {

    /**
     * A second value for the same setting replaces the first, so only the last queued write per
     * setting is applied.
     */
    private static HashMap<String, Integer> pendingSettings = new HashMap<>();
    /**
     * Only the most recent caller's context is kept, and every queued write is replayed with it.
     */
    private static Context pendingContext;

    public WriteSettingsPermission(boolean important) {
        super(important);
    }

    public static void putSetting(Context context, String setting, int value) {
        if (find(Manifest.permission.WRITE_SETTINGS).isGranted(context)) {
            Settings.System.putInt(context.getContentResolver(), setting, value);
        } else {
            pendingSettings.put(setting, value);
            pendingContext = context;
            find(Manifest.permission.WRITE_SETTINGS).showRationale();
        }
    }

    @Override
    public boolean isGranted(Context context) {
        Context ctx = (context == null) ? activityRef.get() : context;
        // Below M writing settings needs no special grant; from M on, Settings.System.canWrite
        // decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(ctx);
    }

    @Override
    protected boolean hasPending() { return pendingSettings.size() > 0; }

    @Override
    public void onGranted() {
        for (Map.Entry<String, Integer> setting : pendingSettings.entrySet())
            putSetting(pendingContext, setting.getKey(), setting.getValue());
        pendingSettings.clear();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermission() {
        if (activityRef.get() != null) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            activityRef.get().startActivityForResult(intent, 43267);
        } else {
            showFallbackNotification();
        }
    }

    @Override
    public String getPermissionName() {
        return Manifest.permission.WRITE_SETTINGS;
    }
}
