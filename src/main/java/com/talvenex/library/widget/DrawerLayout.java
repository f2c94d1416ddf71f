/*
 * DrawerLayout whose touch interception can be turned off for every instance at once: while the
 * static locked flag is set, it never takes touch events away from its children.
 */
package com.talvenex.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

	public static boolean locked;
	
	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return (locked) ? false : super.onInterceptTouchEvent(event); 
	}
}
