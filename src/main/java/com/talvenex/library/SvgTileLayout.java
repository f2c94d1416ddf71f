/*
 * Builds a weighted tile: a ripple container holding a background drawn from an SVG template sized
 * to the weight, with an image view for the given drawable on top. The SVG drawable is cached per
 * weight in a static map, so tiles of equal weight share one instance. When no height is offered,
 * onMeasure makes the tile's height its width divided by its weight.
 */
package com.talvenex.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.andexert.library.RippleView;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.talvenex.library.widget.SVGDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class SvgTileLayout extends LinearLayout {

	public ImageView icon;
    MenuItem menuItem;

    public static HashMap<Float, SVGDrawable> drawableCache = new HashMap<>();

	public SvgTileLayout(float weight, Drawable drawable, BaseActivity activity) {
		super(activity);
		
		setOrientation(LinearLayout.VERTICAL);

		// Zero width and height with a weight let the parent share out space; onMeasure also
		// divides by this weight.
		LayoutParams myTileLayoutParams = new LinearLayout.LayoutParams(0, 0, weight);
		myTileLayoutParams.setMargins(10, 10, 10, 10);
		setLayoutParams(myTileLayoutParams);

		RippleView container = new RippleView(getContext(), null);
		container.setRippleColor(android.R.color.black);
		container.setZooming(true);
		container.setRipplePadding(-200);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		LinearLayout background = new LinearLayout(getContext());
		background.setOrientation(LinearLayout.VERTICAL);
		background.setLayoutParams(containerParams);

        // A failed load only leaves the tile without a background; construction continues.
        try {
            background.setBackgroundDrawable(loadDrawable(getContext(), weight));
        } catch (Exception e) {
            e.printStackTrace();
        }

		icon = new ImageView(getContext());
		
		// Zero height with a weight makes the icon's height come from the background's spare
		// space; FIT_XY stretches the drawable to the view's size.
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.78f);
		iconParams.setMargins(10, 10, 10, 5);
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageDrawable(drawable);
		background.addView(icon);
		icon.setLayoutParams(iconParams);

		container.addView(background);
		addView(container);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (height == 0) {
            // E.g. width 300 and weight 1.5 give height 200.
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / ((LinearLayout.LayoutParams) getLayoutParams()).weight));
        }
	}

	private static SVGDrawable loadDrawable(Context context, float weight) {
        if (drawableCache.containsKey(weight))
            return drawableCache.get(weight);

		InputStream inputStream = context.getResources().openRawResource(RawResIds.svgRawRes);

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		StringBuilder text = new StringBuilder();
		
		try {
			// readLine strips line breaks, so the template's lines are joined without separators.
			// On a read error, the text read so far is still used.
			while((line = bufferedReader.readLine()) != null) {
			    text.append(line);
			}
		}
		catch (IOException e) {
			e.printStackTrace();			
		}
		finally {
			try {
				bufferedReader.close();
			} catch (IOException ignored) {
			}
		}

		String svg = text.toString();

		// E.g. weight 1 gives 46.0 and a view box width of 47.2; weight 2 gives 92 + 6.5 = 98.5
		// and 99.7.
		double borderWidth = 46 * weight + (weight - 1) * 6.5;

		svg = svg.replace("{borderWidth}", Double.toString(borderWidth));
		svg = svg.replace("{viewBoxWidth}", Double.toString(borderWidth + 1.2));

		SVGDrawable result = null;
		try {
			SVG svgObject = SVG.getFromString(svg);
			result = new SVGDrawable(svgObject);
            drawableCache.put(weight, result);
            return result;
		} catch (SVGParseException e) {
			// A parse failure returns null and caches nothing, so the next call with this weight
			// reads and parses the template again.
			e.printStackTrace();
		}

		return result;
	}
}
