/*
 * Gives library code fixed names for the string ids it shows, from button and switch labels to
 * permission prompts; each constant is an id from the app's R.string.
 */
package com.talvenex.library;

/**
 * Texts the library shows.
 */
public final class StringRes {
	public static final int ok = R.string.ok;
	public static final int cancel = R.string.cancel;
	/**
	 * The positive dialog button reuses the ok text, so both names hold the same id.
	 */
	public static final int dialogPositive = R.string.ok;
	public static final int switchOn = R.string.on;
	public static final int switchOff = R.string.off;
	public static final int defaultLanguage = R.string.default_language;
	public static final int usageAccess = R.string.usage_access;
	public static final int permissionRationaleTitle = R.string.permission_rationale_title;
	public static final int permissionRationaleFormat = R.string.permission_rationale_format;
	public static final int permissionImportantNote = R.string.permission_important_note;
	public static final int permissionImportantPromptNote = R.string.permission_important_prompt_note;
	public static final int permissionOptionalNote = R.string.permission_optional_note;
}
