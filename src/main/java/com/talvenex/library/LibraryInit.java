package com.talvenex.library;

/**
 * Called by every BaseActivity: keeps the TaskScheduler running, so scheduled tasks such as the
 * snackbar reminders execute.
 */
public class LibraryInit {
	public static void init() {
		if (!TaskScheduler.isTicking())
			TaskScheduler.start();
	}
}
