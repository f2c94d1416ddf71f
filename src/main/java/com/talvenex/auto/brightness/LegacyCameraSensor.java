/*
 * Takes a single still picture through the legacy Camera API and passes the JPEG bytes to
 * processPicture. enumerateCameras stores plain camera indices by facing. openCamera opens one
 * camera, mutes the shutter where supported, binds the preview to surfaceHolder and requests the
 * smallest picture width, then starts a preview and takes a picture. onPictureReceived releases
 * the camera and processes the data on a separate thread.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.TalvenexLog;

import java.util.List;

/**
 * Sensor driver based on old (deprecated) {@link Camera} API. 
 * 
 *
 */
@SuppressLint("NewApi")
class LegacyCameraSensor extends CameraSensor {
	public LegacyCameraSensor(Context context, Runnable callback) {
		super(context, callback);
	}

	@Override
	public void enumerateCameras() {
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			// Any non-back lens counts as front, and the last camera of each facing wins.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			} else {
				frontCameraId = i;
			}
		}
	}
	
	@Override
	public void openCamera(final int cameraId) {
		//
		// open a camera device
		//
		try {
			// scheduleCapture queues -1 when no camera was enumerated, and that id opens the
			// default camera.
			if (cameraId == -1)
				camera = Camera.open();
			else
				camera = Camera.open(cameraId);
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Error opening the camera", e);
			camera = null;
			// Clearing the flag lets takePicture start another capture without waiting out its 20
			// second timeout.
			takingPicture = false;// reset flag
			return;
		}
		//
		// set camera params
		//
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				camera.enableShutterSound(false);
	
			// the caller is responsible of providing a surface holder to pass
			// camera data
			camera.setPreviewDisplay(surfaceHolder);
	
			// current camera params
			Camera.Parameters params = camera.getParameters();
	
			// see if we can pick a smaller picture size
			List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
			// Keeps the smallest width in [16, 10240); e.g. widths 1920, 640 and 320 end with 320
			// and its matching height. If no size matches, height stays 0 and the default size is
			// kept.
			int minSize = 10240, width = 0, height = 0;
			for (Camera.Size p : pictureSizes) {
				if (p.width < minSize && p.width >= 16) {
					width = p.width;
					height = p.height;
					minSize = width;
				}
			}
			if (height > 0) {
				TalvenexLog.warning("CameraSupport.takePicture", "setting image dimensions to Width: "
						+ width + " height : " + height);
				params.setPictureSize(width, height);
			}
			camera.setParameters(params);
	
		} catch (Exception e) {
			// Parameter failures are only logged; the capture below is still attempted.
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("Camera doesn't want to connect to surfaceholder", e);
		}
		//
		// setup callbacks and take a picture
		//
		try {
			camera.startPreview();
			TalvenexLog.warning("CameraSupport.takePicture", "taking picture - just after startpreview");
			// Waits half a second after starting the preview before requesting the picture.
			BaseActivity.sleepQuietly(500L);
	
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					TalvenexLog.warning("CameraSupport.takePicture", "taking picture - callback called");
					onPictureReceived(data, camera, cameraId);
				}
			});
			TalvenexLog.warning("CameraSupport.takePicture", "taking picture - after takePicture");
		} catch (Exception e) {
			try {
				camera.release();
			} catch (Exception ignored) {
	
			}
			takingPicture = false;// reset flag
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("There's a problem with displaying preview or taking picture",
						e);
		}
	}
	
	public void onPictureReceived(final byte[] data, Camera pictureCamera, final int cameraId) {
		try {
			pictureCamera.release();
			// Clearing the field keeps takePicture from releasing this camera a second time.
			camera = null;
			takingPicture = false;
		} catch (Exception e) {
			TalvenexLog.exception("CameraSupport.onPictureTaken", e);
		}
		// EXIF parsing and bitmap decoding run on their own thread instead of the camera callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				processPicture(data, cameraId);
			}
		}, "CameraProcessingThread").start();
	}

}
