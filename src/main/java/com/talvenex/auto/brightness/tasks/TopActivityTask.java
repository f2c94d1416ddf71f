/*
 * Polls every 500 ms for the foreground package, passing the excluded-apps setting to the tracker,
 * and stores the result in service.topActivity. On a change it records in sensorsPending whether
 * the foreground is this app, and posts checkTopBanned to the main thread. It aborts once sensors
 * are stopped and the screen is off.
 */
package com.talvenex.auto.brightness.tasks;

import android.os.Handler;
import android.os.Looper;

import com.talvenex.auto.brightness.Auto_Brightness_Service;
import com.talvenex.library.ForegroundAppTracker;
import com.talvenex.library.TaskScheduler.Task;
import com.talvenex.library.TaskScheduler.TaskAbortException;
import com.talvenex.library.TaskScheduler.TaskOptions;
import com.talvenex.library.TalvenexLog;

public class TopActivityTask extends Task {
	private Auto_Brightness_Service service;
	private String selfPackage;
	private ForegroundAppTracker activityProbe;

	public TopActivityTask(final Auto_Brightness_Service service) {
		super("TopActivityCheck", 500L,
				false, new TaskOptions(true, true));
		this.service = service;
		// Commas on both sides make contains match whole names only, e.g. ",com.a," is not found
		// in ",com.ab,".
		selfPackage = "," + service.getPackageName() + ",";
		activityProbe = new ForegroundAppTracker(service);
	}

	@Override
	public void execute() {
		String newActivity = "," + activityProbe.getForegroundPackage(service.settings.excludedApps) + ",";
		// The work below runs only when the package changes.
		if (!newActivity.equals(service.topActivity.get())) {
			service.topActivity.set(newActivity);
			service.sensorsPending.set(newActivity.contains(selfPackage));
			// Stops or restarts the sensors for an excluded app; they and the overlay live on the
			// main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.checkTopBanned();
				}
			});
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("top activity", "activity: [%s], is self: %b", newActivity, service.sensorsPending.get());
		}
		if (!service.sensorsRunning && !service.screenOn)
			throw new TaskAbortException();
	}
}
