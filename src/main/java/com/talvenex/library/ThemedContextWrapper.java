/*
 * Context wrapper that gives an activity themed resources and a tinting layout inflater.
 * getResources lazily builds one ThemedResources around the base resources. When Prefs theme_use
 * is 0 or 1, it applies the stored base and accent colours, with 0 marking the default theme.
 * getSystemService creates one TintingLayoutInflater with its factory for the inflater service and
 * returns it on every later request.
 */
package com.talvenex.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;

public class ThemedContextWrapper extends ContextWrapper {
	private Resources baseResources;
	private TintingLayoutInflater layoutInflater;
	private ThemedResources customResources;

	public ThemedContextWrapper(Context base) {
		super(base);
	}

	@Override
	public Object getSystemService(String name) {
		if (baseResources == null && LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (layoutInflater == null) {
				layoutInflater = new TintingLayoutInflater(LayoutInflater.from(getBaseContext()), this);
				layoutInflater.setFactory2(new TintingLayoutInflater.InflaterFactory());
			}
			return layoutInflater;
		}
		return super.getSystemService(name);
	}

	@Override
	public Resources getResources() {
		if (baseResources != null) return baseResources;
		// Built once on first use and cached, so theme prefs changed later only take effect in a
		// new wrapper, such as after applyTheme recreates the activity.
		try {
			if (customResources == null) {
				customResources = new ThemedResources(super.getResources(), getPackageName());
				Prefs prefs = new Prefs(this);
				int theme_use = prefs.getInt("theme_use");
				int theme_base = prefs.getInt("theme_base");
				int theme_accent = prefs.getInt("theme_accent");
				if (theme_use == 0 || theme_use == 1) {
					boolean isDefault = theme_use == 0;
					customResources.applyTheme(theme_base, theme_accent, isDefault);
				}
			}
		} catch (Exception e) {
			TalvenexLog.exception("getResources", e);
		}
		return customResources;
	}
}
