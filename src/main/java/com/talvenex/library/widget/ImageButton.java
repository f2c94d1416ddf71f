/*
 * Image button that becomes square when its tag is the string "square": after normal measuring,
 * both sides shrink to the smaller one, so 120×80 becomes 80×80.
 */
package com.talvenex.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ImageButton extends AppCompatImageButton {
	
	protected ImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if ("square".equals(getTag())) {
			int minDim = Math.min(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(minDim, minDim);
		}
	}
}
