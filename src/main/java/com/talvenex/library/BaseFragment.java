/*
 * Base class for fragments hosted by BaseActivity, plus static helpers for looking up string
 * resources. instantiate builds a fragment through its no-arg constructor, records the hosting
 * activity and marks it uninitialized. BaseActivity.findFragment uses it to create fragments.
 * setFragment consults canBeShown and calls onSkipped instead of displaying the fragment when it
 * returns true.
 */
package com.talvenex.library;

import android.content.Context;
import android.content.res.Resources;

public abstract class BaseFragment extends androidx.fragment.app.Fragment {
	protected BaseActivity host;
	public boolean initialized;

	public static String getStringRes(Context context, int stringResourceId) {
		return context.getString(stringResourceId);
	}

	/**
	 * Resolves the name to an id at runtime in the app's package. An unknown name gives id 0,
	 * which getString rejects with Resources.NotFoundException.
	 */
	public static String getStringByName(Context context,
										 String stringResourceName) {
		return context.getString(context.getResources().getIdentifier(
			stringResourceName, "string", context.getPackageName()));
	}

	public static String[] getStringArrayRes(Context context, int stringArrayId) {
		Resources res = context.getResources();
		return res.getStringArray(stringArrayId);
	}

	/**
	 * Returns null if newInstance throws InstantiationException or IllegalAccessException. Other
	 * exceptions thrown by the constructor propagate to the caller.
	 */
	public static <T extends BaseFragment> T instantiate(Class<T> newFragmentClass, BaseActivity activity) {
		BaseFragment fragment = null;
		try {
			fragment = newFragmentClass.newInstance();
			fragment.host = activity;
			fragment.initialized = false;
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return (T) fragment;
	}

	public String getFormattedString(int resourceId, Object... args) {
		if (args.length > 0)
			return getResources().getString(resourceId, args);
		else
			return getResources().getString(resourceId);
	}

	public String[] getStringArray(int stringArrayId) {
		Resources res = getResources();
		return res.getStringArray(stringArrayId);
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/** Override this method to prevent displaying fragment */
	public boolean canBeShown() {
		return false;
	}

	/** Called instead of displaying the fragment when canBeShown() returns true */
	public void onSkipped() {
	}
}
