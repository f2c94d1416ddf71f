/*
 * Gives library code one place to find the colour resource ids it paints dialogs and settings rows
 * with; each constant is an id from the app's R.color.
 */
package com.talvenex.library;

/**
 * Colours of the library's dialogs and settings lists.
 */
public final class ColorRes {
	public static final int itemText = R.color.item_text;
	public static final int textColor = R.color.textNormal;
	public static final int selectedItem = R.color.selected_item;
	public static final int divider = R.color.divider;
	public static final int groupTitle = R.color.group_title;
	public static final int groupLine = R.color.group_line;
	public static final int groupLineAlt = R.color.group_line_alt;
	public static final int groupGap = R.color.group_gap;
}
