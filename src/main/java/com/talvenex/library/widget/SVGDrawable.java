/*
 * Drawable that draws an AndroidSVG document scaled to its bounds. setSvg fixes the intrinsic size
 * from the document's width and height or its viewBox, then sets the document's width and height
 * to 100%, so each render fills whatever viewport it is given. On a hardware-accelerated canvas,
 * draw renders into an offscreen bitmap enlarged to a minimum size, keeps it in cachedBitmap and
 * reuses it while the pixel size stays the same. On other canvases it renders directly. render and
 * toBitmapDrawable make standalone bitmaps, and alpha and colour filters are ignored.
 */
package com.talvenex.library.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.TalvenexLog;

public class SVGDrawable extends Drawable {

	protected SVG svg;
	protected PointF size;
	
	@SuppressLint("NewApi")
	boolean useHardwareCache = true;
	@SuppressLint("NewApi")
	Bitmap cachedBitmap = null;
	
	public SVGDrawable(Resources resources, int resid) {
		try {
			// If parsing fails, the exception is only logged and no document is set.
			SVG svg = SVG.getFromResource(resources, resid);
			svg.setRenderDPI(BaseActivity.getXdpi(resources));
			setSvg(svg);
		} catch (SVGParseException e) {
			TalvenexLog.exception("SVG", e);
		}
	}

	public Bitmap render(Rect b) {
		if (b == null)
			b = new Rect(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
		// The bitmap has the size of the given rect, or the intrinsic size when none is given.
		Bitmap bmp = Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Changes this drawable's own bounds as a side effect.
		setBounds(b.left, b.top, b.right, b.bottom);
		svg.renderToCanvas(canvas);

		return bmp;
	}

	public BitmapDrawable toBitmapDrawable(Resources resources, Rect b) {
		BitmapDrawable drawable = new BitmapDrawable(resources, render(b));
		// Bounds are applied only when a rect was passed; otherwise the bitmap drawable keeps its
		// defaults.
		if (b != null) {
			drawable.setBounds(b);
		}

		return drawable;
	}

	public SVGDrawable(SVG svg) {
        setSvg(svg);
	}

	public SVG getSvg() {
		return svg;
	}

	public void setSvg(SVG svg) {
		this.svg = svg;
		// The cache holds the previous image.
		cachedBitmap = null;

        // A side of -1 counts as unset. The viewBox size is used instead, or else 0.3 times the
        // render DPI, for example 48 at 160 DPI.
        size = new PointF(svg.getDocumentWidth(), svg.getDocumentHeight());
        RectF vb = svg.getDocumentViewBox();

        if (size.x == -1)
            size.x = vb != null ? vb.width() : 0.3f * svg.getRenderDPI();
        if (size.y == -1)
            size.y = vb != null ? vb.height() : 0.3f * svg.getRenderDPI();

        // pass in the target size
        if (vb == null) {
            // Without a viewBox, one is set to the computed size so the document can scale to any
            // viewport.
            svg.setDocumentViewBox(0, 0, size.x, size.y);
        }
        try {
            // A parse error from these calls is ignored, leaving the document's own size in place.
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
        } catch (SVGParseException e) { /*nothing*/ }
	}

	@SuppressLint("NewApi")
	@Override
	public void draw(Canvas canvas) {
		// Translate the matrix to the drawable bounds
		Rect bounds = getBounds();
		int count = canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(bounds.left, bounds.top);

		// At least 1 pixel per side, so the bitmap below is never zero-sized.
		int width = Math.max(1, bounds.width());
		int height = Math.max(1, bounds.height());

		Bitmap svgPicture = null;
		Canvas svgCanvas = canvas;

		// Render from the cache if possible
		if (useHardwareCache && canvas.isHardwareAccelerated()) {
			// Doubles both sides until either one reaches 64 dp at the render DPI. At 320 DPI the
			// limit is 128 px, so 40×30 becomes 80×60 and then 160×120.
			while (width < 64 * svg.getRenderDPI() / 160
					&& height < 64 * svg.getRenderDPI() / 160) {
				width *= 2;
				height *= 2;
			}
			// The cache is reused only when both sides match.
			if ((cachedBitmap == null) || (cachedBitmap.getWidth() != width) || (cachedBitmap.getHeight() != height)) {
				// A size change always builds a new bitmap; the old cache is just replaced below.
				svgPicture = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				svgCanvas = new Canvas(svgPicture);
			} else {
				svgPicture = cachedBitmap;
				// A null canvas skips rendering, so the cached image is drawn as it is.
				svgCanvas = null;
			}
		}

		if (svgCanvas != null) {
			try {
				// Any rendering exception is ignored, and on the cache path the new bitmap is
				// still drawn and cached.
				svg.renderToCanvas(svgCanvas, new RectF(0, 0, width, height));
			} catch (Exception e) {
				// Do nothing.
			}
		}

		if (useHardwareCache && canvas.isHardwareAccelerated()) {
			// The enlarged bitmap is scaled back down to the bounds' size, drawn at the origin
			// moved to the bounds' top-left by the earlier translate.
			canvas.drawBitmap(svgPicture, null, new Rect(0, 0, bounds.width(),
					bounds.height()), null);
			cachedBitmap = svgPicture;
		}

		// Restore state
		canvas.restoreToCount(count);
	}

	@Override
	public int getIntrinsicHeight() {
		// Rounds the float size computed in setSvg to whole pixels.
		return Math.round(size.y);
	}

	@Override
	public int getIntrinsicWidth() {
		return Math.round(size.x);
	}

	@Override
	public void setAlpha(int alpha) {
		// Do nothing
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Do nothing
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the SVG can leave pixels transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
