/*
 * Runtime permissions are kept in a static registry keyed by permission name, and all of them
 * share one weak reference to the current BaseActivity. register adds an instance or merges its
 * reason texts into the one already held. attach stores the activity and calls onActivityAttached
 * on each instance. request either shows a rationale dialog, whose OK button calls
 * requestPermission, or asks right away. Results return through onRequestPermissionsResult to
 * onGranted or onDenied, while refreshAll replays pending work for subclasses granted through
 * settings screens. attach must run before any call that reads activityRef, such as
 * isGranted(null), request or showRationale.
 */
package com.talvenex.library.device;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.StringRes;
import com.talvenex.library.TalvenexLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class Permission {

    /**
     * Holds one instance per permission name; a later instance with the same name is not stored.
     */
    private static HashMap<String, Permission> registry = new HashMap<>();
    /**
     * Weak, so the registry does not keep the activity alive; once it is collected, get() returns
     * null and the methods below fall back to showFallbackNotification.
     */
    protected static WeakReference<BaseActivity> activityRef;

    /**
     * Picks the closing note in showRationale: important permissions get one of two notes, others
     * get the optional note.
     */
    protected boolean important;
    /**
     * Set only from the constructor's prompt flag; for important permissions it chooses the prompt
     * note over the plain important note.
     */
    private boolean wasDenied;
    /**
     * Stops a second rationale dialog from stacking on one already shown; the dialog's onDismiss
     * clears it.
     */
    private boolean rationaleShowing;

    /**
     * String resource ids, each shown as one bullet of reasons in the rationale.
     */
    private ArrayList<Integer> textResources = new ArrayList<>();

    public Permission(boolean important) {
        // The one-argument form sets prompt to true.
        this(important, true);
    }

    public Permission(boolean important, boolean prompt) {
        this.important = important;
        this.rationaleShowing = false;
        this.wasDenied = prompt;
    }

    public abstract String getPermissionName();

    public static void refreshAll() {
        for (Permission permission : registry.values()) {
            // Only instances that report queued work are notified, and hasPending is false unless
            // a subclass overrides it.
            if (permission.isGranted(null) && permission.hasPending()) {
                permission.onGranted();
            }
        }
    }

    /**
     * For an example of merging: registering a name with [a] and then another instance of it with
     * [a, b] leaves one instance holding [a, b], because addTextResource skips duplicates.
     */
    public static void register(Permission permission, Integer[] textResources) {
        if (!registry.containsKey(permission.getPermissionName())) {
            registry.put(permission.getPermissionName(), permission);
        } else {
            permission = registry.get(permission.getPermissionName());
        }
        for (Integer resource : textResources) {
            permission.addTextResource(resource);
        }
    }

    public static Permission find(String permissionName) {
        return registry.get(permissionName);
    }

    /**
     * The request code is not used. Each result is matched to its name by index, and names missing
     * from the registry are skipped.
     */
    public static void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
        for (int i=0; i<permissions.length; i++) {
            if (registry.containsKey(permissions[i])) {
                if (result[i] == PackageManager.PERMISSION_GRANTED)
                    registry.get(permissions[i]).onGranted();
                else
                    registry.get(permissions[i]).onDenied();
            }
        }
    }

    /**
     * Replaces the stored activity on every call, then lets every registered permission react, for
     * example by requesting itself if it is missing.
     */
    public static void attach(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
        for (Permission permission : registry.values()) {
            permission.onActivityAttached();
        }
    }

    protected void onActivityAttached() {}

    /**
     * Returns true when it dealt with the request by showing a rationale or the fallback. Returns
     * false below M, or when the system says no rationale is needed, so request goes straight to
     * requestPermission.
     */
    private boolean tryShowRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activityRef.get() == null) {
                showFallbackNotification();
            } else if (activityRef.get().shouldShowRequestPermissionRationale(getPermissionName())) {
                showRationale();
            } else {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void addTextResource(Integer resource) {
        // Keeps the order in which resources were added and drops repeats.
        if (textResources.indexOf(resource) == -1) {
            textResources.add(resource);
        }
    }

    public boolean isGranted(Context context) {
        Context ctx = context == null ? activityRef.get() : context;
        // Below M every permission counts as granted, so no context is touched there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ctx.checkSelfPermission(getPermissionName()) == PackageManager.PERMISSION_GRANTED);
    }

    public void onGranted() {}
    public void onDenied() {}
    protected boolean hasPending() { return false; }

    public void showRationale() {
        if (rationaleShowing) return;
        BaseActivity activity = activityRef.get();
        // Without an activity there is no dialog to show, and the flag stays clear.
        if (activity == null) {
            showFallbackNotification();
            return;
        }
        rationaleShowing = true;
        StringBuilder msg = new StringBuilder();
        // Shows only the part after the last dot, for example "CAMERA" from
        // "android.permission.CAMERA", inserted into the rationale format with the default locale.
        msg.append(String.format(Locale.getDefault(), activity.getFormattedString(StringRes.permissionRationaleFormat), getPermissionName().substring(getPermissionName().lastIndexOf('.') + 1)));
        msg.append("\n");
        for (Integer res : textResources) {
            // Each reason goes on its own tab-indented bullet line, after one blank line below the
            // heading text.
            msg.append("\n\t\u2022 ");
            msg.append(activity.getFormattedString(res));
        }
        msg.append("\n\n");
        if (important) {
            if (wasDenied)
                msg.append(activity.getFormattedString(StringRes.permissionImportantPromptNote));
            else
                msg.append(activity.getFormattedString(StringRes.permissionImportantNote));
        } else {
            msg.append(activity.getFormattedString(StringRes.permissionOptionalNote));
        }

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(activity) {
            @Override
            public boolean onDismiss(DialogInterface dialog) {
                // Cleared on any dismissal, including after OK, so a later call can show the
                // dialog again.
                Permission.this.rationaleShowing = false;
                return true;
            }
        };
        builder.setTitle(StringRes.permissionRationaleTitle);
        builder.setMessage(msg.toString());
        builder.setPositiveButton(android.R.string.ok, new DialogWrapper.ButtonCallback() {
            @Override
            public boolean onClick(Dialog dialog) {
                // Subclasses override requestPermission to open a settings screen instead of the
                // system permission dialog.
                Permission.this.requestPermission();
                return true;
            }
        });
        builder.showWithTag("permission rationale");
    }

    protected void requestPermission() {
        // Below M there is nothing to ask for, because permissions come with installation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (activityRef.get() != null) {
            // Request code 1 does not matter; onRequestPermissionsResult matches results by name.
            ActivityCompat.requestPermissions(activityRef.get(), new String[]{getPermissionName()}, 1);
        } else {
            showFallbackNotification();
        }
    }

    public void request() {
        if (!tryShowRationale()) {
            requestPermission();
        }
    }

    protected void showFallbackNotification() {
        // Only writes an error log entry; no notification is built.
        TalvenexLog.error("permission", "show notification");
    }
}
