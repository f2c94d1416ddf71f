// Stand-in for the app store's billing connection, which is not rebuilt: it connects to no server,
// sells nothing and answers unpaid. Only a test's own call may set taskerBought.
package com.talvenex.auto.brightness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class StorePurchases {

	public interface Logger {
		void showMessage(String from, String message);
	}

	/**
	 * Whether the automation and widget item is paid for; nothing here ever sets it.
	 */
	public static boolean taskerBought = false;

	private final Activity activity;
	private final Logger logger;

	public StorePurchases(Activity activity, Logger logger, boolean queryOnConnect) {
		this.activity = activity;
		this.logger = logger;
	}

	/**
	 * When the item is unpaid and an activity class is given, that activity is opened on the
	 * store.
	 */
	public static boolean checkTaskerBought(Context context, Class<?> activityClass) {
		if (!taskerBought && activityClass != null) {
			Intent intent = new Intent(context, activityClass).putExtra("runStore", true);
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return taskerBought;
	}

	public void launchPurchase(Activity from, String sku) {
		if (logger != null)
			logger.showMessage("StorePurchases", activity.getString(R.string.store_not_bought, sku));
	}

	public void disconnect() {
	}
}
