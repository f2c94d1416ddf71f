/*
 * Adds overlay views through a WindowManager once drawing over other apps is allowed, and queues
 * them until then. addOverlay looks up the instance registered under SYSTEM_ALERT_WINDOW and adds
 * the view at once if it is granted. Otherwise it stores the manager, view and params in a static
 * map and shows the rationale, whose OK button opens the system overlay settings screen. When
 * refreshAll later finds the grant with windows pending, onGranted replays each one through
 * addOverlay and empties the queue.
 */
package com.talvenex.library.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;

public class OverlayPermission extends Permission {

    /**
     * Keyed by view, so queuing the same view again while it waits replaces its earlier manager
     * and params.
     */
    private static HashMap<View, PendingWindow> pendingWindows = new HashMap<>();

    public OverlayPermission(boolean important) {
        super(important);
    }

    public static void addOverlay(WindowManager manager, View view, ViewGroup.LayoutParams params) {
        // Requires an instance registered under SYSTEM_ALERT_WINDOW, since find only reads the
        // registry.
        if (find(Manifest.permission.SYSTEM_ALERT_WINDOW).isGranted(view.getContext())) {
            //noinspection TryWithIdenticalCatches
            try {
                manager.addView(view, params);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pendingWindows.put(view, new PendingWindow(manager, view, params));
            find(Manifest.permission.SYSTEM_ALERT_WINDOW).showRationale();
        }
    }

    @Override
    public boolean isGranted(Context context) {
        Context ctx = (context == null) ? activityRef.get() : context;
        // Below Android M the overlay right comes with installation, so the check passes. From M
        // on, Settings.canDrawOverlays decides, using the attached activity when no context is
        // given.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(ctx);
    }

    @Override
    protected boolean hasPending() { return pendingWindows.size() > 0; }

    @Override
    public void onGranted() {
        // refreshAll calls this only after isGranted passed, so each replay normally takes the
        // direct addView branch.
        for (PendingWindow window : pendingWindows.values())
            addOverlay(window.manager, window.view, window.params);
        pendingWindows.clear();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermission() {
        if (activityRef.get() != null) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The settings screen reports nothing to onRequestPermissionsResult, so the grant is
            // only noticed when refreshAll next calls isGranted.
            activityRef.get().startActivityForResult(intent, 43267);
        } else {
            showFallbackNotification();
        }
    }

    @Override
    public String getPermissionName() {
        return Manifest.permission.SYSTEM_ALERT_WINDOW;
    }

    private static class PendingWindow {
        WindowManager manager;
        View view;
        ViewGroup.LayoutParams params;

        PendingWindow(WindowManager manager, View view, ViewGroup.LayoutParams params) {
            this.manager = manager;
            this.view = view;
            this.params = params;
        }
    }
}
