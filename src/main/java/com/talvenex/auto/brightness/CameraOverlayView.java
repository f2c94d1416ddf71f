/*
 * Places a window-manager overlay that dims the screen and sets window brightness, and hosts a
 * one-pixel SurfaceView whose holder is handed to the service's camera sensor for preview. The
 * constructor builds one LayoutParams object, and buildLayoutParams later rewrites that same
 * object for each brightness. showOverlay adds the views and then creates the preview surface,
 * while updateLayout pushes new params to the window manager. The surface callbacks set or clear
 * service.cameraSensor.surfaceHolder only when the holder belongs to the current preview surface.
 * Below Android O this constructor also creates a touch layout as topOverlay, which onOverlayTouch
 * or detachViews removes.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.talvenex.library.TalvenexLog;
import com.talvenex.library.device.OverlayPermission;

public class CameraOverlayView extends TouchDummyLayout implements SurfaceHolder.Callback
{
	private SurfaceView previewSurface = null;
	private SurfaceHolder previewHolder = null;
    /**
     * Single params instance shared by the constructor and buildLayoutParams, which mutates and
     * returns it instead of creating a new one, so showOverlay and updateLayout hand this same
     * object to the window manager.
     */
    WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    //
    // Surface creation
    //

    @SuppressLint("InlinedApi")
	public CameraOverlayView(Auto_Brightness_Service context)
	{
		super(context);
        if(TalvenexLog.verbosity <= 3)
    		TalvenexLog.warning("DummyView.constructor", "Creating overlay window");
        // Create overlay layout parameters (zero size)
        int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // From Android O apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // releases keep TYPE_SYSTEM_OVERLAY.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		// Starts with zero width, height and position and the non-fullscreen flags;
		// buildLayoutParams sets the real size before the view is added.
		layoutParams = new WindowManager.LayoutParams(0, 0, 0, 0, overlayType, windowFlags(false), PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // This constructor assigns topOverlay only below Android O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Create touch layout
            topOverlay = new TouchDummyLayout(context);
        }
	}

    @Override
    void onOverlayTouch()
    {
        // Removes the touch layout and always clears the reference afterwards, so later calls and
        // detachViews skip it; a failed removal is only logged.
        try
        {
            if (topOverlay != null)
                windowManager.removeView(topOverlay);
        } catch(Exception e) {
            TalvenexLog.exception("DummyView.killTouchLayout", e);
        }
        topOverlay = null;
    }

    public void detachViews()
    {
        // removeView throws for a view that is not attached to the window manager, and that
        // exception is ignored here.
        try
        {
            // Detach all views; each removal on its own, so one that fails does not keep the other
            windowManager.removeView(this);
        } catch(Exception ignored) {}
        try
        {
            if(topOverlay != null)
                windowManager.removeView(topOverlay);
        } catch(Exception ignored) {}
    }

    /**
     * b is a brightness on the 0-255 scale. The touch layout goes in first, then this view with
     * params for b, and the preview surface is built last, once this view has been handed to the
     * window manager.
     */
    public void showOverlay(float b)
    {
        if(topOverlay != null)
            OverlayPermission.addOverlay(windowManager, topOverlay, topOverlay.getLayoutParams());
        OverlayPermission.addOverlay(windowManager, this, buildLayoutParams(b, false));
        createPreviewSurface();
     }

    public void updateLayout(float b, boolean topIsBanned)
    {
        WindowManager.LayoutParams params = buildLayoutParams(b, topIsBanned);
        if(params != null)
            windowManager.updateViewLayout(this, params);
    }

    //
    // Support methods
    //

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

    /**
     * The base flags keep the overlay from taking focus or touches and let it show over the lock
     * screen; FLAG_DIM_BEHIND is added only for fullscreen, which is what makes dimAmount take
     * effect.
     */
    int windowFlags(boolean fullscreen)
    {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if(fullscreen)
            flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        return flags;
    }

    //
    // Overlay settings methods
    //

    /**
     * Update the layout parameters for the given brightness
     * @param b     input value [0.0 - 255.0]
     * @return      LayoutParams with given brightness
     */
    @SuppressLint("InlinedApi")
    public WindowManager.LayoutParams buildLayoutParams(float b, boolean touchIsBanned)
    {
        float alpha;
        boolean isFullscreen;

        // Without service settings, the params are returned exactly as they were last built.
        if(service == null || service.settings == null)
            return layoutParams;

        float threshold = service.settings.superdimThreshold;

        // Normalised to 0..1 so it can be compared with superdimThreshold and used as
        // screenBrightness.
        b /= 255.0f;
        // Any positive threshold makes the overlay fullscreen; otherwise it shrinks to a single
        // pixel.
        isFullscreen = threshold > 0.0f;

        layoutParams.height = isFullscreen ? WindowManager.LayoutParams.MATCH_PARENT : 1;
        layoutParams.width = isFullscreen ? WindowManager.LayoutParams.MATCH_PARENT : 1;

        // Use system brightness when dimming is desired
        alpha = (threshold > 0.0f && b < threshold) ? (threshold - b) / threshold : 0;    // 0..1
        // With a threshold of 1 or more, window brightness is pinned to full, and all darkening
        // then comes from dimAmount, which was computed from the original b.
        if(threshold >= 1.0f)
            b = 1.0f;
        layoutParams.screenBrightness = b;

        if(TalvenexLog.verbosity >= 9)
            TalvenexLog.info("DummyView.calcParams", "alpha: %.4f, b: %.4f, threshold: %.4f  topIsBanned: %b overlay: %b",
                alpha, b, threshold, touchIsBanned, isFullscreen);
        // When touchIsBanned is set, dimming is turned off even if alpha is positive.
        if (alpha > 0.0f && !touchIsBanned)
            layoutParams.dimAmount = alpha;
        else
            layoutParams.dimAmount = 0;

        layoutParams.flags = windowFlags(isFullscreen);

        // Top-right gravity anchors the one-pixel window in a corner when it is not fullscreen.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        return layoutParams;
    }

	//
	// Callback methods
    //

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Surface is ready for camera preview
        if(TalvenexLog.verbosity >= 3)
            TalvenexLog.info("DummyView.SurfaceChanged", "Surface is ready for camera preview. SurfaceHolder is the correct one: %b", surfaceHolder == previewHolder);
        // Only the holder of the current preview surface is passed on, so callbacks from a
        // replaced SurfaceView cannot overwrite it.
        if(service != null && service.cameraSensor != null && surfaceHolder == previewHolder)
            service.cameraSensor.surfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        if(TalvenexLog.verbosity >= 3)
            TalvenexLog.info("DummyView.SurfaceCreated", "Surface is created. SurfaceHolder is the correct one: %b", surfaceHolder == previewHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        if(TalvenexLog.verbosity >= 3)
            TalvenexLog.info("DummyView.SurfaceDestroyed", "Surface is being destroyed. SurfaceHolder is the correct one: %b", surfaceHolder == previewHolder);
        // Clears the sensor's holder, again only for the current preview surface.
        if(service != null && service.cameraSensor != null && surfaceHolder == previewHolder)
            service.cameraSensor.surfaceHolder = null;
    }

    public void createPreviewSurface()
    {
        if(TalvenexLog.verbosity <= 3)
            TalvenexLog.warning("DummyView.constructor", "Creating surface for camera preview");
        // Any earlier preview surface is removed first, so repeated showOverlay calls leave one
        // SurfaceView in this layout.
        if(previewSurface != null)
            removeView(previewSurface);
        addView(previewSurface = new SurfaceView(service), 1, 1);
        // previewHolder is stored before the callback is registered, so the identity checks in the
        // callbacks compare against this holder.
        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(this);
    }
}
