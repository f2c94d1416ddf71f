package com.talvenex.library;

/**
 * Drawables the library names.
 */
public final class DrawableRes {
	public static final int lockScreenIcon = android.R.drawable.ic_lock_lock;
}
