/*
 * Shows one snackbar message every ten seconds, picked from providers registered under string
 * keys. Each run asks every provider and collects the non-null messages. It then rotates through
 * them with a shared static index. It does this only while the activity reports its main fragment
 * and has window focus.
 */
package com.talvenex.library;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SnackScheduleTask extends TaskScheduler.Task {
    private final BaseActivity activity;

    private static int rotateIndex = 0;
    private final static HashMap<String, SnackProvider> providers = new HashMap<>();

    @SuppressWarnings("WeakerAccess")
    public SnackScheduleTask(BaseActivity activity) {
        // Runs on the worker pool every 10000 ms. The unique option cancels any other scheduled
        // instance of this class, and construction itself schedules the task.
        super("NotificationSnackSchedule", 10000, false, new TaskScheduler.TaskOptions(true, false));
        this.activity = activity;
    }

    /**
     * A later provider under the same key replaces the earlier one.
     */
    public static void registerProvider(String key, SnackProvider provider) {
        synchronized (providers) {
            providers.put(key, provider);
        }
    }

    private void showSnack(SnackInfo snack) {
        Snackbar snackbar = activity.showSnackbar(snack.text, 3000);
        // The action button is added only when a listener was given.
        if (snack.listener != null) {
            snackbar.setAction(snack.actionText, snack.listener);
        }
        snackbar.show();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void execute() {
        if (activity.isMainFragment() && activity.hasWindowFocus()) {
            List<SnackInfo> notifications = new ArrayList<>();
            SnackInfo toShow;

            // A copy, since providers may be registered from other threads meanwhile.
            Collection<SnackProvider> dataProviders;
            synchronized (providers) {
                dataProviders = new ArrayList<>(providers.values());
            }
            for (SnackProvider provider : dataProviders) {
                toShow = provider.provide();
                if (toShow != null) notifications.add(toShow);
            }

            if (notifications.size() > 0) {
                // With three messages and rotateIndex 4, index 1 is shown and rotateIndex becomes
                // 5. Provider order follows HashMap iteration, which is unspecified.
                toShow = notifications.get((rotateIndex++) % notifications.size());
                showSnack(toShow);
            }
        }
    }

    public static class SnackInfo {
        public SnackInfo(String text, String actionText, View.OnClickListener listener) {
            this.text = text;
            this.actionText = actionText;
            this.listener = listener;
        }

        String text;
        String actionText;
        View.OnClickListener listener;
    }

    @SuppressWarnings("WeakerAccess")
    public static abstract class SnackProvider {
        public abstract SnackInfo provide();
    }
}
