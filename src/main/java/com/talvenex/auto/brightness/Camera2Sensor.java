/*
 * Takes a single still JPEG from a chosen lens through the camera2 API, without any preview, and
 * hands its bytes to processPicture. enumerateCameras records one front and one back camera, each
 * with its smallest JPEG output size. openCamera then runs an asynchronous chain on handler: the
 * device opens, a capture session is configured on an ImageReader surface, one still request is
 * captured, and the image is read. Each failure path closes the device and the reader and clears
 * takingPicture, the flag that holds back new captures.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import com.talvenex.library.TalvenexLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sensor driver based on API 21+ {@link android.hardware.camera2.CameraDevice}.
 * 
 * <b>NOTE:</b> No preview is shown.
 * 
 */
@SuppressLint("NewApi")
class Camera2Sensor extends CameraSensor {
	public Camera2Sensor(Context context, Runnable callback) {
		super(context, callback);
	}
	
	private CameraManager cameraManager;
	/**
	 * Camera2 string ids of the chosen lenses; frontCameraId and backCameraId hold the fixed
	 * logical numbers 1 and 0 that map to them.
	 */
	private String frontCameraKey, backCameraKey;
	/**
	 * Smallest JPEG output size of each lens by area, used as the ImageReader size.
	 */
	private Size frontSize, backSize;

	@Override
	public void enumerateCameras() throws CameraAccessException {
		cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
		for (String id : cameraManager.getCameraIdList()) {
			CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
			Integer cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
			StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// A null or non-front facing value counts as back, so with several cameras the last
			// listed front lens and the last other lens win.
			if (cameraDirection != null && cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
				frontCameraId = 1;
				frontCameraKey = id;
				// Collections.min with SizeAreaComparator picks the size with the fewest pixels,
				// e.g. 320x240 over 640x480, which keeps the decoded JPEG small.
				frontSize = Collections.min(Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)), new SizeAreaComparator());
			} else {
				backCameraId = 0;
				backCameraKey = id;
				backSize = Collections.min(Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)), new SizeAreaComparator());
			}
		}
	}


	@Override
	public void openCamera(final int cameraId) {
		try {
			// Any id other than frontCameraId, including -1, takes the back size.
			Size imageSize = cameraId == frontCameraId ? frontSize : backSize;
			// The reader holds at most two images and receives the single capture.
			final ImageReader imageReader = ImageReader.newInstance(imageSize.getWidth(),
					imageSize.getHeight(), ImageFormat.JPEG, 2);
			imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					TalvenexLog.warning("CameraSupport", "Image available on reader");
					// The JPEG bytes are copied out of the first plane before the image and reader
					// are closed, since the buffer is not valid after the image is closed;
					// processPicture then runs on handler's thread.
					Image image = reader.acquireLatestImage();
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					byte[] data = new byte[buffer.remaining()];
					buffer.get(data);
					image.close();
					imageReader.close();
					Camera2Sensor.this.processPicture(data, cameraId);
				}
			}, handler);
			// we have the lens, now onto its capturing
			final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					// On success only the device is closed here; the reader is closed by the image
					// listener once the JPEG has been copied.
					super.onCaptureCompleted(session, request, result);
					session.getDevice().close();
					takingPicture = false;
				}

				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
					super.onCaptureFailed(session, request, failure);
					session.getDevice().close();
					imageReader.close();
					takingPicture = false;
				}
			};
			final CameraCaptureSession.StateCallback cameraCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					// A session that cannot be configured also closes the device and the reader,
					// so neither is left open.
					session.getDevice().close();
					imageReader.close();
					takingPicture = false;
				}

				@Override
				public void onConfigured(CameraCaptureSession session) {
					try {
						// Builds one still request with autofocus off and auto exposure on,
						// targeting only the reader's surface; processPicture later reads ISO and
						// exposure time from the resulting JPEG's EXIF.
						CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
						builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
						builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
						builder.addTarget(imageReader.getSurface());
						session.capture(builder.build(), captureListener, handler);
					} catch (CameraAccessException e) {
						e.printStackTrace();
						session.getDevice().close();
						imageReader.close();
						takingPicture = false;
					}
				}
			};
			// Entry point of the chain: onOpened creates the session, and the session's
			// onConfigured issues the capture.
			CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
				@Override
				public void onDisconnected(CameraDevice cameraDevice) {
					TalvenexLog.info("CameraSupportV2", "Camera disconnected");
					cameraDevice.close();
					imageReader.close();
					takingPicture = false;
				}

				@Override
				public void onError(CameraDevice cameraDevice, int errorCode) {
					String error;
					switch (errorCode) {
					case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
						error = "ERROR_CAMERA_DEVICE (device fatal error)";
						break;
					case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
						error = "ERROR_CAMERA_DISABLED";
						break;
					case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
						error = "ERROR_CAMERA_IN_USE";
						break;
					case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
						error = "ERROR_CAMERA_SERVICE (service fatal error)";
						break;
					case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
						error = "ERROR_MAX_CAMERAS_IN_USE";
						break;
					// Unknown codes are logged with an empty name after the number.
					default:
						error = "";
					}
					TalvenexLog.error("CameraSupportV2", "Camera error: %d %s", errorCode, error);
					// The device is unusable after an error, so it is released for the next picture.
					cameraDevice.close();
					imageReader.close();
					takingPicture = false;
				}

				@Override
				public void onOpened(CameraDevice camera) {
					TalvenexLog.info("CameraSupportV2", "Camera opened");
					try {
						camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()), cameraCaptureSessionStateCallback, handler);
					} catch (CameraAccessException e) {
						e.printStackTrace();
						camera.close();
						imageReader.close();
						takingPicture = false;
					}
				}
			};
			// Maps the logical id back to a camera2 string id; any id other than backCameraId
			// opens the front key. Results arrive on the callbacks above through handler.
			cameraManager.openCamera(cameraId == backCameraId ? backCameraKey : frontCameraKey, stateCallback, handler);
		} catch (SecurityException se) {
			// A missing camera permission surfaces here as SecurityException and is only logged.
			TalvenexLog.exception("CameraSupportV2.openCamera", se);
		} catch (Exception e) {
			TalvenexLog.exception("CameraSupportV2.openCamera", e);
		}
	}
		
	/**
	 * Orders sizes by pixel count, width times height.
	 */
	private static class SizeAreaComparator implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			// Products are computed as long so large sizes cannot overflow int, and signum folds
			// the difference to -1, 0 or 1; e.g. 640x480 minus 320x240 gives 230400, returned as
			// 1.
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}


}
