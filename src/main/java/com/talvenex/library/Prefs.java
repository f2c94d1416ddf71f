package com.talvenex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * Typed access to the default SharedPreferences. Keys some screens store as int and others read as
 * boolean, or store as text and read as int, are converted on reading.
 */
public class Prefs {
	private static final HashMap<String, Integer> defaults = new HashMap<>();
	private final SharedPreferences preferences;
	private SharedPreferences.Editor batch = null;

	public Prefs(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The value getInt and getBoolean give for a key that holds nothing.
	 */
	public static void setDefault(String key, int value) {
		defaults.put(key, value);
	}

	private static int defaultOf(String key) {
		Integer value = defaults.get(key);
		return value == null ? 0 : value;
	}

	public int getInt(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException ignored) {
			}
		}
		return defaultOf(key);
	}

	public boolean getBoolean(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Integer)
			return (Integer) value != 0;
		return defaultOf(key) != 0;
	}

	public String getString(String key) {
		Object value = preferences.getAll().get(key);
		return value instanceof String ? (String) value : "";
	}

	/**
	 * Until commitEdit, the puts are gathered and written together.
	 */
	public void startEdit() {
		batch = preferences.edit();
	}

	public void commitEdit() {
		batch.commit();
		batch = null;
	}

	private SharedPreferences.Editor editor() {
		return batch != null ? batch : preferences.edit();
	}

	private void done(SharedPreferences.Editor editor) {
		if (editor != batch)
			editor.apply();
	}

	/**
	 * Returns whether the stored value differed.
	 */
	public boolean putInt(String key, int value) {
		Object old = preferences.getAll().get(key);
		SharedPreferences.Editor editor = editor();
		editor.putInt(key, value);
		done(editor);
		return !Integer.valueOf(value).equals(old);
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean(key, value);
		done(editor);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = editor();
		editor.putString(key, value);
		done(editor);
	}

	public boolean isHintShown() {
		return getBoolean("drawer_hint_shown");
	}

	public void setHintShown(boolean shown) {
		putBoolean("drawer_hint_shown", shown);
	}
}
