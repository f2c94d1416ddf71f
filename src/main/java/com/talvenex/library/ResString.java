package com.talvenex.library;

/**
 * Other resources the library names.
 */
public final class ResString {
	public static final int lockScreenIcon = android.R.drawable.ic_lock_lock;
}
