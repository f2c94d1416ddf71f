/*
 * Turns system broadcasts (screen on and off, boot, unlock, power, package replaced) and Locale
 * plug-in broadcasts into extras on a start intent, then starts Auto_Brightness_Service. A
 * fire-setting broadcast loads BrightnessSettings, changes the one setting named in the plug-in
 * bundle and saves it. A query-condition broadcast waits briefly for the service instance,
 * compares its live screen, lux, proximity or brightness state against the bundle's threshold, and
 * answers through the result code.
 */
package com.talvenex.auto.brightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.library.BaseActivity;
import com.talvenex.library.TalvenexLog;
import com.twofortyfouram.spackle.bundle.BundleScrubber;

public class Auto_Brightness_Receiver extends BroadcastReceiver {
	/**
	 * Set only by ensureService, and read only after it succeeds.
	 */
	private Auto_Brightness_Service service = null;
	
	// Waits up to two seconds for the service instance; the service is created on this same
	// main thread, so it cannot appear while this waits longer
	private boolean ensureService(Context context){
		// The first check happens without sleeping, so an already-running service costs no delay.
		service = Auto_Brightness_Service.instance;
		for (int tries = 0; service == null && tries < 20; tries++) { 
			BaseActivity.sleepQuietly(100L);
			// The returned binder is ignored; the loop only watches the static instance.
			peekService(context, new Intent(context, Auto_Brightness_Service.class));
			
			service = Auto_Brightness_Service.instance;
		}
		return service != null;
	}

	private boolean getLocaleBoolean(Intent intent, String name) {
		try {
			// Any exception, such as a missing plug-in bundle, gives false instead of failing the
			// broadcast.
			return intent
					.getBundleExtra(
							"com.twofortyfouram.locale.intent.extra.BUNDLE")
					.getBoolean(name);
		} catch (Exception e) {
			return false;
		}
	}

	private int getLocaleInt(Intent intent, String name) {
		// A missing bundle gives 0, the same value Bundle.getInt returns for an absent key.
		try {
			return intent
					.getBundleExtra(
							"com.twofortyfouram.locale.intent.extra.BUNDLE")
					.getInt(name);
		} catch (Exception e) {
			return 0;
		}
	}

	private String getLocaleString(Intent intent, String name) {
		try {
			// A missing bundle gives an empty string, so the name comparisons below match nothing.
			return intent
					.getBundleExtra(
							"com.twofortyfouram.locale.intent.extra.BUNDLE")
					.getString(name);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent and the nested plug-in bundle are both scrubbed before any extra is read from
		// them.
		BundleScrubber.scrub(intent);
		BundleScrubber
				.scrub(intent
						.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

		if (TalvenexLog.verbosity >= 9) {
			TalvenexLog.info("Auto_Brightness_Receiver",
					"Auto brightness receiver broadcast received: %s",
					intent.getAction());
		}

		Intent serviceIntent = new Intent(context, Auto_Brightness_Service.class);
		
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON) 
				|| action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(Intent.ACTION_USER_PRESENT)) {
			serviceIntent.putExtra("screen_on", true);
		}
		// A package update restarts the service in the same screen-on state as boot or unlock.
		if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) 
				|| action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			serviceIntent.putExtra("screen_on", true);
		}
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			serviceIntent.putExtra("screen_off", true);
		}
		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			serviceIntent.putExtra("power_on", true);
		}
		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			serviceIntent.putExtra("power_off", true);
		}
		// For a condition query, the service is also told which condition is being asked about
		// through the "locale" extra.
		if (action
				.equals("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")) {
			String name = getLocaleString(intent, "setName");
			if (name.equals("screen_on")) {
				serviceIntent.putExtra("locale", ".LocaleCondition_screen_on");
			} else if (name.equals("lux")) {
				serviceIntent.putExtra("locale", ".LocaleCondition_lux");
			} else if (name.equals("proximity")) {
				serviceIntent.putExtra("locale", ".LocaleCondition_proximity");
			} else if (name.equals("brightness")) {
				serviceIntent.putExtra("locale", ".LocaleCondition_calc_brightness");
			}
		}

		// The service is started for every broadcast, even when no extra was added.
		context.startService(serviceIntent);

		if (action
				.equals("com.twofortyfouram.locale.intent.action.FIRE_SETTING")) {

			// Settings are loaded fresh, and only the field named by setName changes. An unknown
			// name saves the loaded values unchanged.
			BrightnessSettings settings = new BrightnessSettings(context,
					new LuxCurve(context));
			String name = getLocaleString(intent, "setName");
			if (TalvenexLog.verbosity >= 2) {
				TalvenexLog.info("Auto_Brightness_Receiver", "Fire setting: %s",
						name);
			}
			if ("enable_auto".equals(name)) {
				settings.autoEnabled = getLocaleBoolean(intent, name);
			} else if ("enable_lux".equals(name)) {
				settings.enableLux = getLocaleBoolean(intent, name);
			} else if ("enable_proximity".equals(name)) {
				settings.enableProximity = getLocaleBoolean(intent, name);
			} else if ("sensitivity_jitter".equals(name)) {
				settings.sensitivityJitter = getLocaleInt(intent, name);
			} else if ("sensitivity_avg_time".equals(name)) {
				settings.sensitivityAvgTime = getLocaleInt(intent, name);
			} else if ("profile".equals(name)) {
				settings.activateProfile(getLocaleString(intent, name));
			}
			settings.saveSettings();
		}

		if (action
				.equals("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")) {
			String name = getLocaleString(intent, "setName");
			boolean res = false;
			if (TalvenexLog.verbosity >= 2) {
				TalvenexLog.info("Auto_Brightness_Receiver", "Query condition: %s",
						name);
			}
			// Result code 18 is returned when no service instance appeared within the wait; 16 and
			// 17 below report true and false.
			if (!ensureService(context)) {
				setResultCode(18);
				if (TalvenexLog.verbosity >= 1) {
					TalvenexLog.warning("Auto_Brightness_Receiver", "failed to acquire service");
				}
				return;
			}

			// An unrecognised name leaves res false and so yields 17.
			if (name.equals("screen_on")) {
				res = service.screenOn == getLocaleBoolean(intent, name);
			} else if (name.equals("lux")) {
				// "_above" picks a strict greater-than test, otherwise strict less-than. A reading
				// equal to the threshold, such as lux 100 against 100, is false either way.
				if (getLocaleBoolean(intent, name + "_above")) {
					res = service.sensorLux > getLocaleInt(intent, name
							+ "_value");
				} else {
					res = service.sensorLux < getLocaleInt(intent, name
							+ "_value");
				}
			} else if (name.equals("proximity")) {
				if (getLocaleBoolean(intent, name + "_above")) {
					res = service.proximityValue > getLocaleInt(intent, name
							+ "_value");
				} else {
					res = service.proximityValue < getLocaleInt(intent, name
							+ "_value");
				}
			} else if (name.equals("brightness")) {
				if (getLocaleBoolean(intent, name + "_above")) {
					// Dividing by 2.55 maps a 0–255 value to a percentage. For example, 128 gives
					// about 50.2, which is above a threshold of 50.
					res = service.brightness / 2.55 > getLocaleInt(
							intent, name + "_value");
				} else {
					res = service.brightness / 2.55 < getLocaleInt(
							intent, name + "_value");
				}
			}
			
			setResultCode(res ? 16 : 17);
		}
	}

}
