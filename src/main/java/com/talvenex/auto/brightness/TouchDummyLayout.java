/*
 * A zero-sized, non-focusable, non-touchable overlay that watches touches outside itself and
 * reports them to the service. A touch while no sensor reading is pending goes to luxHistory, and
 * when that returns true the service re-evaluates through onSensorChanged(null). When topOverlay
 * is set, the onOverlayTouch hook runs instead.
 */
package com.talvenex.auto.brightness;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talvenex.library.TalvenexLog;

/**
 * Transparent, non-focusable dummy overlay layout that detects touch events.
 *
 */
class TouchDummyLayout extends LinearLayout {
	protected TouchDummyLayout topOverlay = null;
	protected Auto_Brightness_Service service;

	public TouchDummyLayout(Auto_Brightness_Service service) {
		super(service);
		this.service = service;
		// FLAG_WATCH_OUTSIDE_TOUCH delivers touches elsewhere on screen to this window as outside
		// events, while FLAG_NOT_TOUCHABLE leaves them to the windows below.
		setLayoutParams(new WindowManager.LayoutParams(0, 0, 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (topOverlay == null) {
			if (TalvenexLog.verbosity >= 3) {
				TalvenexLog.info("TouchDummy", "Screen touched in touchLayout: %b, selfIsTop: %b",
						topOverlay == null, service.sensorsPending.get());
			}

			if (!service.sensorsPending.get()) {
				if (service.luxHistory.onScreenTouched(System.currentTimeMillis())) {
					service.onSensorChanged(null);
				}
			}
		} else {
			onOverlayTouch();
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * called on touch while another overlay is set; does nothing by default
	 */
	void onOverlayTouch() {

	}
}
