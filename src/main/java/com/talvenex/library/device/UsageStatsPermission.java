/*
 * Treats usage access like a registered permission, but checks and requests it through
 * ForegroundAppTracker instead of the system permission APIs. Both use the given context or,
 * failing that, the attached activity. With no activity, the request falls back to
 * showFallbackNotification.
 */
package com.talvenex.library.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.talvenex.library.ForegroundAppTracker;

public class UsageStatsPermission extends Permission {

    public UsageStatsPermission() {
        super(false);
    }

    @Override
    public boolean isGranted(Context context) {
        Context ctx = (context == null) ? activityRef.get() : context;
        // A new tracker is built on each check, so the answer always reflects the current setting.
        ForegroundAppTracker tracker = new ForegroundAppTracker(ctx);
        return tracker.hasUsageAccess();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermission() {
        if (activityRef.get() != null)
            new ForegroundAppTracker(activityRef.get()).showUsageAccessDialog(true);
        else
            showFallbackNotification();
    }

    @Override
    public String getPermissionName() {
        return "android.permission.PACKAGE_USAGE_STATS";
    }
}
