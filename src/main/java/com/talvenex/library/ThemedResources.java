package com.talvenex.library;

import android.content.res.Resources;

import java.util.HashMap;

/**
 * Resources over the base ones in which, once applyTheme ran, the app's primary and toolbar
 * colours read as the chosen base colour and its accent as the chosen accent. Every other lookup
 * passes through.
 */
@SuppressWarnings("deprecation")
public class ThemedResources extends Resources {
	private final String packageName;
	private final HashMap<Integer, Integer> colours = new HashMap<>();

	public ThemedResources(Resources base, String packageName) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		this.packageName = packageName;
	}

	/**
	 * useDefault picks the base theme, which BaseActivity applies; the colours are the same
	 * either way.
	 */
	public void applyTheme(int colorBase, int colorAccent, boolean useDefault) {
		for (String name : new String[]{"colorPrimary", "colorPrimaryDark", "toolbar_bg"})
			colours.put(getIdentifier(name, "color", packageName), colorBase);
		colours.put(getIdentifier("colorAccent", "color", packageName), colorAccent);
	}

	@Override
	public int getColor(int id) throws NotFoundException {
		return getColor(id, null);
	}

	@Override
	public int getColor(int id, Theme theme) throws NotFoundException {
		Integer colour = colours.get(id);
		return colour != null ? colour : super.getColor(id, theme);
	}
}
