/*
 * Needs a width constraint, since an UNSPECIFIED width throws. onMeasure divides the width into
 * weight units, measures each visible child to exactly its weight's share of the width and one
 * row's height, and simulates wrapping to find the total height. onLayout then places the children
 * in the same order, using their measured sizes and the rowHeight stored by onMeasure, so it
 * depends on a measure pass having run first.
 */
package com.talvenex.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays out child views in rows of equal height, wrapping to a new row
 * when the current one is full.
 */
@SuppressWarnings("unused")
public class FlowLayout extends LinearLayout {
	
	/**
	 * Equal to one weight unit's width, so a child of weight 1 gets a cell as tall as it is wide.
	 */
	private int rowHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();
        final int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // The cast needs LinearLayout params for margins and weight;
                // generateDefaultLayoutParams supplies them.
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childw = child.getMeasuredWidth();
                final int childh = child.getMeasuredHeight();
                // Wraps when the child and its margins would pass the right padding, as measured.
                if (xpos + childw + lp.leftMargin + lp.rightMargin > width - getPaddingRight()) {
                    xpos = getPaddingLeft();
                    // Rows step by the shared rowHeight, not by the tallest child in the row.
                    ypos += rowHeight;
                }
                child.layout(xpos + lp.leftMargin, ypos + lp.topMargin, xpos + lp.leftMargin + childw, ypos + lp.topMargin + childh);
                xpos += childw + lp.leftMargin + lp.rightMargin;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            throw new AssertionError();
        }
        // Width and height here exclude padding; padding is added back when the result is set.
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();

    	rowHeight = 0;

        // one weight unit per 1.25 inches of width, at least two
        setWeightSum(Math.max(2, (int)(width / (1.25f * getResources().getDisplayMetrics().densityDpi))));

        // Lets LinearLayout run its own pass with the new weight sum; every visible child is
        // measured again below with exact sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
    	// Example: a width of 1200 px at 320 dpi gives 1200 / 400 = 3 units (the 1.25-inch rule),
    	// so rowHeight is 400.
    	rowHeight = (int)((width) / getWeightSum());
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
            	// In that example, a weight-1 child with 8 px side margins gets 400 - 16 = 384 px.
            	final int maxw = (int) (lp.weight * width / getWeightSum()) - (lp.leftMargin + lp.rightMargin);
                child.measure(MeasureSpec.makeMeasureSpec(maxw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight - (lp.topMargin + lp.bottomMargin), MeasureSpec.EXACTLY));

                // The width is capped at the available width before margins are added, so an
                // over-wide child still counts as at most one full row plus its margins.
                int w = Math.min(child.getMeasuredWidth(), width) + (lp.leftMargin + lp.rightMargin);

                // Uses the same wrap rule as onLayout, so the rows counted here match the rows
                // laid out.
                if (xpos + w > getPaddingLeft() + width) {
                    xpos = getPaddingLeft();
                    ypos += rowHeight;
                }

                xpos += w;
            }
        }

        // EXACTLY keeps the given height. UNSPECIFIED uses the rows filled, and AT_MOST uses the
        // same but capped at the available height. Both sizes include the padding; ypos already
        // holds the top padding.
        height += getPaddingTop() + getPaddingBottom();
        int measuredHeight = height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Example: children filling two rows leave ypos at paddingTop + rowHeight, giving
            // paddingTop + 2 × rowHeight + paddingBottom. With no children, one row is still
            // counted.
            measuredHeight = ypos + rowHeight + getPaddingBottom();
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            measuredHeight = (ypos + rowHeight + getPaddingBottom() < height) ? ypos + rowHeight + getPaddingBottom() : height;
        }
        height = measuredHeight;
        // The reported width is always the full given width, whatever the children take.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get LinearLayout params, which the casts in onMeasure and
        // onLayout depend on.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
