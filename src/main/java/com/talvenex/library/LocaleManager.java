/*
 * Chooses the app language and applies it to a Context. A server language stored in default shared
 * preferences replaces the user's saved choice each time it changes. setLanguage saves the result.
 * On Android N and later it then returns a new configuration context, while older versions update
 * the Resources configuration in place. Both paths change the JVM default Locale.
 */
package com.talvenex.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager {
	/**
	 * Within this class only applyLocaleLegacy writes it, so the Android N path leaves it
	 * unchanged.
	 */
	public static boolean isRtl = false;

	/**
	 * A stored "language_server" value takes priority over the serverLanguage argument, and the
	 * user's "language" falls back to it. The server value wins only when it is non-empty and
	 * differs from "language_server_backup". E.g. backup "en" and server "de" returns "de" and
	 * stores "de" under both keys, so the next call returns the user's choice again.
	 */
	public static String resolveLanguage(Context context, String serverLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String serverLang = preferences.getString("language_server", serverLanguage);
        String userLang = preferences.getString("language", serverLang);
        String savedServerLang = preferences.getString("language_server_backup", "");

        // If server language is another than the one saved, that means it's changed and we should apply it.
        if (!savedServerLang.equals(serverLang) && !serverLang.isEmpty()) {
            userLang = serverLang;

            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("language", serverLang);
            edit.putString("language_server_backup", serverLang);
            edit.apply();
        }

        return userLang;
    }

	public static Context applySystemLocale(Context context) {
        String lang;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first system locale's language code is only the fallback; a stored server
            // language or user choice takes precedence.
            lang = resolveLanguage(context, Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
        } else {
            lang = resolveLanguage(context, Resources.getSystem().getConfiguration().locale.getLanguage());
        }
        return setLanguage(context, lang);
	}

	private static void saveLanguage(Context context, String lang) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("language", lang);
		edit.apply();
	}

	/**
	 * Stores lang even when it is empty, so an empty choice stays saved and the system language is
	 * looked up again on each call.
	 */
	public static Context setLanguage(Context context, String lang) {
        saveLanguage(context, lang);

        if (lang.isEmpty())
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createLocaleContext(context, lang) : applyLocaleLegacy(context, lang);
	}

    /**
     * Callers must use the returned Context, since the locale is applied through its
     * configuration.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        return context.createConfigurationContext(config);
    }

    private static Context applyLocaleLegacy(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        // First check the first char's directionality
        char firstChar = 'a';
        // An empty display name makes charAt throw and leaves 'a', which is left-to-right, so
        // isRtl becomes false.
        try {
            firstChar = locale.getDisplayName(locale).charAt(0);
        } catch (Exception ignored) {
        }

        byte direction = Character.getDirectionality(firstChar);
        isRtl = (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) ||
                (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLayoutDirection(locale);

        res.updateConfiguration(config, res.getDisplayMetrics());

        return context;
    }

}
