package com.talvenex.library;

import android.util.Log;

/**
 * The app's logger on android.util.Log. Messages are formatted only when arguments are given, so
 * a message holding a '%' is logged as it is.
 */
public class TalvenexLog {
	public static int verbosity = 3;

	private static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	public static void info(String tag, String format, Object... args) {
		Log.i(tag, format(format, args));
	}

	public static void warning(String tag, String format, Object... args) {
		Log.w(tag, format(format, args));
	}

	public static void error(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public static void exception(String tag, Throwable throwable) {
		Log.e(tag, throwable.toString(), throwable);
	}
}
