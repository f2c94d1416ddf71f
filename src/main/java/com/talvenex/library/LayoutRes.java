package com.talvenex.library;

/**
 * Layouts the library inflates; list rows are Android's own.
 */
public final class LayoutRes {
	public static final int dialog = R.layout.dialog;
	public static final int listItem = android.R.layout.simple_list_item_1;
	public static final int checkedListItem = android.R.layout.simple_list_item_multiple_choice;
}
