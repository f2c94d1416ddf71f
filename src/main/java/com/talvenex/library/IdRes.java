/*
 * Gives library code fixed names for the view ids in its dialog layout and for the settings
 * screen's content container; each constant is an id from the app's R.id.
 */
package com.talvenex.library;

/**
 * Ids of the views that the library's code looks up.
 */
public final class IdRes {
	public static final int title = R.id.dialog_title;
	public static final int message = R.id.dialog_message;
	public static final int header = R.id.dialog_header;
	public static final int customView = R.id.dialog_custom_view;
	public static final int list = R.id.dialog_list;
	public static final int positiveButton = R.id.dialog_positive;
	public static final int negativeButton = R.id.dialog_negative;
	public static final int input = R.id.dialog_input;
	public static final int settingsContent = R.id.sett_dlg_mainlinear;
}
