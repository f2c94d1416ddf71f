/*
 * Each constant is a style id from the app's R.style, one per dialog animation.
 */
package com.talvenex.library;

/**
 * Dialog themes, one per DialogWrapper.AnimationStyle.
 */
public final class ResStyle {
	public static final int dialogPop = R.style.DialogPop;
	public static final int dialogSide = R.style.DialogSide;
	public static final int dialogSlide = R.style.DialogSlide;
}
