/*
 * Guesses which app package is in the foreground. When the keyguard is in restricted input mode,
 * it returns a fixed lock-screen name. Before Lollipop it reads the top running task. On later
 * versions it scans running processes while the isAFunnyLollipop preference is set, and otherwise
 * combines two UsageStatsManager queries. The usage path keeps its state in static fields, so all
 * instances share the current guess, the two shrinking query windows and a running mean of switch
 * delays.
 */
package com.talvenex.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class ForegroundAppTracker {
	private Context context;
	/**
	 * Both windows start at one hour in milliseconds. Each is halved only while above 10,000,
	 * going from 3,600,000 through 14,062 down to 7,031, where halving stops.
	 */
	private static long shortWindow = 1000 * 60 * 60;
	private static long longWindow = 1000 * 60 * 60;
	private static long lastSwitchTime;
	private static long lastStableTime;
	private static String foregroundPackage = "";
	private static String lastPackage = "";
	/**
	 * Mean delay, in ms, between a detected switch and the matching foreground event. sampleCount
	 * starts at 1, so the first sample is divided by 1.
	 */
	private static float averageDuration;
	private static int sampleCount = 1;
	private ActivityManager activityManager;
	private KeyguardManager keyguardManager;

	public ForegroundAppTracker(Context context) {
		this.context = context;
		this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		this.keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String findLastEventPackage(UsageStatsManager usageStats, long time, long interval) {
		String resultPackage = foregroundPackage;
		UsageEvents events = usageStats.queryEvents(time - interval, time);
		if (events != null) {
			UsageEvents.Event event = new UsageEvents.Event();
			while (events.getNextEvent(event)) {
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					resultPackage = event.getPackageName();
				}
			}
		}
		return resultPackage;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String findMostRecentPackage(UsageStatsManager usageStats, long time, long interval) {
		String resultPackage = foregroundPackage;
		List<UsageStats> stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - interval, time);

		if (stats != null && stats.size() > 0) {
			long lastTime = 0;
			for (UsageStats appStats : stats) {
				if (appStats.getLastTimeUsed() > lastTime) {
					lastTime = appStats.getLastTimeUsed();
					resultPackage = appStats.getPackageName();
				}
			}
		}
		return resultPackage;
	}

	@SuppressWarnings("deprecation")
	public String getForegroundPackage(String packageList) {
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return "com.talvenex.lock_screen";
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (new Prefs(context).getBoolean("isAFunnyLollipop")) {
					List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
					if (processInfoList.size() == 1) {
						// only one process visible: use usage stats from now on
						new Prefs(context).putBoolean("isAFunnyLollipop", false);
					}
					for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
						if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							for (String v : processInfo.pkgList) {
								// packageList must be comma-delimited with leading and trailing
								// commas: ",com.a,com.b," matches "com.a" but not "com.ab". The
								// app's own package always matches.
								if (packageList.contains("," + v + ",") || v.equals(context.getPackageName())) {
									return v;
								}
							}
						}
					}
					return "";
				}
				UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

				long time = System.currentTimeMillis();
				// switches have been quick so far: rely on the last foreground event only
				if (sampleCount > 10 && averageDuration < 500) {
					return foregroundPackage = findLastEventPackage(usageStats, time, longWindow);
				}

				String mostRecentPackage = findMostRecentPackage(usageStats, time, shortWindow);
				String lastEventPackage = findLastEventPackage(usageStats, time, shortWindow);

				// On a switch, shortWindow is halved only if the half window gives the same
				// answer. lastStableTime is reset so the next agreement counts as a new sample.
				if (!mostRecentPackage.equals(foregroundPackage)) {
					if (shortWindow > 1000 * 10) {
						if (mostRecentPackage.equals(
								findMostRecentPackage(usageStats, time, shortWindow / 2))) {
							shortWindow /= 2;
						}
					}
					foregroundPackage = mostRecentPackage;
					lastSwitchTime = time;
					lastStableTime = 0;
				}

				// For example, with a mean of 0 and sampleCount 1, a delay of 800 gives a mean of
				// 800. A next delay of 400 gives 800 + (400 - 800) / 2 = 600.
				if (lastEventPackage.equals(foregroundPackage)
						&& lastStableTime == 0) {
					if (longWindow > 1000 * 10) {
						if (mostRecentPackage.equals(
								findLastEventPackage(usageStats, time, longWindow / 2))) {
							longWindow /= 2;
						}
					}
					lastStableTime = time;
					lastPackage = foregroundPackage;
					// running mean of the time until a switch shows up as a foreground event
					averageDuration = averageDuration + (((time - lastSwitchTime) - averageDuration) / sampleCount++);
				}
				String result = foregroundPackage;
				// After more than three samples, if a switch is older than 1.2 times the mean (720
				// ms for a mean of 600), the last package confirmed by an event wins.
				if ((time - lastSwitchTime) > 1.2 * averageDuration && sampleCount > 3 && !lastPackage.isEmpty()) {
					result = lastPackage;
				}
				return result;
			} else {
				// Pre-Lollipop path: returns the package of the top activity of the most recent
				// task.
				return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
			}
		}
	}

	@SuppressLint("InlinedApi")
	public void showUsageAccessDialog(boolean showDialog) {
		if (!hasUsageAccess()) {
			DialogWrapper.DialogBuilder dialogBuilder = new DialogWrapper.DialogBuilder(context);
			DialogWrapper.ButtonCallback buttonCallback = new DialogWrapper.ButtonCallback() {
				@Override
				public boolean onClick(Dialog dialog) {
					try {
						context.startActivity(
								new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
					} catch (ActivityNotFoundException e) {
						new Prefs(context)
								.putBoolean("isAFunnyLollipop", true);
					}
					return true;
				}
			};
			if (showDialog) {
				dialogBuilder.setMessage(StringRes.usageAccess);
				dialogBuilder.setPositiveButton(BaseFragment.getStringByName(context, "apply"), buttonCallback);
				dialogBuilder.setNegativeButton(BaseFragment.getStringByName(context, "cancel"), null);
				dialogBuilder.show();
			} else {
				buttonCallback.onClick(null);
			}
		}
	}

	public boolean hasUsageAccess() {
		// Before Lollipop no usage permission exists, so access counts as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		try {
			long time = System.currentTimeMillis();
			UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			// Access is inferred from getting any stats for the last hour; an exception counts as
			// no access.
			List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 3600, time);
			return queryUsageStats != null && !queryUsageStats.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

}
