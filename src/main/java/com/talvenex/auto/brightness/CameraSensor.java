package com.talvenex.auto.brightness;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.CircularArrayList;
import com.talvenex.library.TalvenexLog;
import com.talvenex.library.device.Permission;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * base class for camera (front and back) readings
 * 
 * The camera interface offers limited control over camera parameters. 
 * The legacy camera driver forces the following:
 *   - use smallest available picture size 
 *   - set shutter sound to mute (only Android >= 17) 
 * 
 */
public abstract class CameraSensor implements Runnable {
	public Camera camera;
	protected Context context;
	protected Runnable callback;
	public int frontCameraId = -1;
	public int backCameraId = -1;
	public double lux;
	private double backReading, frontReading;
	float calibration;
	public String frontCameraName, backCameraName;
	public boolean hasBackCamera, hasFrontCamera;
	public volatile SurfaceHolder surfaceHolder;
	/**
	 * Capacity 6 matches scheduleCapture, which adds at most two ids and only while the size is at
	 * most 4.
	 */
	private final CircularArrayList<Integer> pictureQueue = new CircularArrayList<Integer>(6);
	public boolean takingPicture = false;
	public long takeStartTime = System.currentTimeMillis();
	protected final Handler handler = new Handler();
	// append readings to a per-camera text file
	boolean logEnabled = false;
	// save the taken pictures for debugging
	boolean saveImages = false;

	/**
	 * Factory for camera sensor: returns the most appropriate camera sensor
	 * subclass under the current environment.
	 */
	public static CameraSensor create(Context context, Runnable callback, boolean useCamera2) {
		// camera2 API is used on SDK >= 21 when requested
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useCamera2) {
			// Camera2 is used only on API 21+ and only when useCamera2 is set; every other
			// case gets the legacy driver.
			return new Camera2Sensor(context, callback);
		} else {
			// otherwise fall back to the old camera API
			return new LegacyCameraSensor(context, callback);
		}
	}

	/**
	 * 
	 * @param context
	 * @param callback
	 *            will be called when the reading is taken
	 */
	public CameraSensor(Context context, Runnable callback) {
		this.context = context;
		this.callback = callback;
		// camera - iterate through lenses
		try {
			// Enumeration failures are logged and swallowed, so the sensor is still built; the ids
			// then stay -1 and both has* flags below end up false.
			frontCameraName = BaseFragment.getStringRes(context, R.string.front_camera_name);
			backCameraName = BaseFragment.getStringRes(context, R.string.back_camera_name);
			enumerateCameras();
		} catch (Exception e) {
			if (TalvenexLog.verbosity >= 2)
				TalvenexLog.exception("CameraSupport.enumCameras", e);
		}

		// what cameras do we have?
		if (frontCameraId != -1) {
			TalvenexLog.info("CameraSupport", "Front cam exists");
		}
		if (backCameraId != -1) {
			TalvenexLog.info("CameraSupport", "Back cam exists");
		}
		hasBackCamera = this.backCameraId != -1;
		hasFrontCamera = this.frontCameraId != -1;
	
		surfaceHolder = null;
	}

	/**
	 * update the 'lux' value from the latest camera readings
	 */
	private void updateLux() {
		// The back camera wins whenever it has a positive reading, and the front is used only
		// otherwise. With no positive reading, lux drops to 0 rather than keeping the last value.
		double maxLux = 0;
		if (hasBackCamera && backReading > 0) {
			maxLux = backReading;
		} else if (hasFrontCamera && frontReading > 0) {
			maxLux = frontReading;
		}
		lux = maxLux;
	}
	
	/**
	 * Buffer holder. These will be recycled over and over
	 */
	private int[] pixels = new int[16 * 16];
	/**
	 * Shared by every processPicture call to avoid a per-picture allocation; the 16*16 size is
	 * assumed by every loop and index below.
	 */
	private Bitmap scaledBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
	private float[] brightnessSamples = new float[16 * 16];
	private float[] hsvBuffer = new float[3];

	/**
	 * Scale the original just-took picture's bitmap in to a 16*16 pixels wide
	 * bitmap. Scaling down full-sized pics will lose much time. And consume
	 * memory.
	 */
	private void scaleInto(Bitmap bmp) {
		try {
			// Each axis is scaled independently, so the picture is stretched to 16x16 whatever its
			// aspect ratio. Example: 320x240 gives factors 0.05 and 0.0667. The filtering paint
			// blends source pixels instead of sampling single ones.
			Canvas canvas = new Canvas(scaledBitmap);
			canvas.scale(16F / bmp.getWidth(), 16F / bmp.getHeight());
			canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		} catch (Exception e) {
			if (TalvenexLog.verbosity <= 2)
				TalvenexLog.exception("Error scaling bitmap", e);
		}
	}

	/**
	 * save raw and 16*16 pics into local files for debugging
	 */
	private void saveDebugImages(byte[] picture, Bitmap bitmap, String dir) {
		// try to save scaled version
		try {
			// MODE_PRIVATE overwrites, so only the latest picture per camera is kept. PNG ignores
			// the quality argument.
			try (FileOutputStream fos = context.openFileOutput("pic_" + dir + ".png", Context.MODE_PRIVATE)) {
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			}
		} catch (Exception e) {
			if (TalvenexLog.verbosity <= 2)
				TalvenexLog.exception("Error writing to file", e);
		}
		// try to save original pic
		try {
			try (FileOutputStream fos = context.openFileOutput("pic_" + dir + ".jpg", Context.MODE_PRIVATE)) {
				fos.write(picture);
			}
		} catch (Exception e) {
			if (TalvenexLog.verbosity <= 2)
				TalvenexLog.exception("Error writing to file", e);
		}
	}

	/**
	 * called when the camera returns the picture.
	 */
	protected void processPicture(byte[] picture, int cameraId) {
		// Cleared first, so the next takePicture is not held back by the decoding and scaling
		// below.
		takingPicture = false;
		ByteArrayInputStream is = new ByteArrayInputStream(picture);
		float iso = 0;
		float aperture = 0;
		float shutter = 0;
		// read meta info
		try {
			// Metadata errors of this type are only logged. ISO and shutter then stay 0, so no new
			// reading is stored, but the callback below still fires.
			Metadata md = ImageMetadataReader.readMetadata(is);
			ExifIFD0Directory root = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
			String camModel = "";
		
			if (root != null) {
				camModel = root.getString(ExifIFD0Directory.TAG_MAKE) + " " + root.getString(ExifIFD0Directory.TAG_MODEL);
			}
			
			// The camera name is replaced only when the metadata gave a non-empty model.
			if (camModel.length() > 0) {
				if (cameraId == frontCameraId)
					frontCameraName = camModel;
				else
					backCameraName = camModel;
			}
			TalvenexLog.warning("CameraSupport.onPictureTaken", "Camera %d model: %s",
					cameraId, camModel);
			
			ExifSubIFDDirectory subRead = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			if (subRead == null) {
				iso = aperture = shutter = 0;
			} else {
				try {
					// Each tag is looked up first in subRead, then in root; a missing tag leaves
					// 0.
					shutter = subRead.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_TIME) ? subRead.getFloat(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)
							: root != null && root.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_TIME) ? root.getFloat(ExifSubIFDDirectory.TAG_EXPOSURE_TIME) : 0;
				} catch (MetadataException e) {
					TalvenexLog.error("CameraSupport.onPictureTaken", "Error reading EXIF shutter value", e);
					TalvenexLog.exception("CameraSupport.onPictureTaken", e);
					shutter = 0;
				}
				try {
					// Aperture tries two tags, each in subRead and then in root; the first present
					// wins.
					aperture = subRead.containsTag(ExifSubIFDDirectory.TAG_APERTURE) ? subRead.getFloat(ExifSubIFDDirectory.TAG_APERTURE)
							: root != null && root.containsTag(ExifSubIFDDirectory.TAG_APERTURE) ? root.getFloat(ExifSubIFDDirectory.TAG_APERTURE) : subRead
									.containsTag(ExifSubIFDDirectory.TAG_FNUMBER) ? subRead.getFloat(ExifSubIFDDirectory.TAG_FNUMBER) : root != null
							&& root.containsTag(ExifSubIFDDirectory.TAG_FNUMBER) ? root.getFloat(ExifSubIFDDirectory.TAG_FNUMBER) : 0;
				} catch (MetadataException e) {
					TalvenexLog.error("CameraSupport.onPictureTaken", "Error reading EXIF aperture value", e);
					TalvenexLog.exception("CameraSupport.onPictureTaken", e);
					aperture = 0;
				}
				try {
					iso = subRead.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) ? subRead.getFloat(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)
							: root != null && root.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) ? root.getFloat(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) : 0;
				} catch (MetadataException e) {
					// Falls back to the tag's text, keeping only what precedes the first space;
					// unparsable text gives 0.
					String isoS = (subRead.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) ? subRead : root).getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
					if (isoS.contains(" "))
						isoS = isoS.substring(0, isoS.indexOf(" ", 0));
					try {
						iso = Float.valueOf(isoS);
					} catch (Exception ignored) {
						iso = 0;
					}
				}
				//
				// Prevent ISO underestimation
				//
				if (iso < 50) {
					// This also catches an ISO of 0 from a missing or unparsable tag, so shutter
					// alone decides below whether a reading is stored.
					iso = 200F;
				}
				TalvenexLog.warning("CameraSupport.onPictureTaken",
						"Reading image (%s) EXIF: ISO: [%.0f] Shutter: %.3f Apperture: %.1f",
						cameraId == backCameraId ? "back" : "front", iso, shutter, aperture);
			}
		} catch (ImageProcessingException | IOException e) {
			TalvenexLog.exception("CameraSupport.takePicture", e);
		}
		//
		// Calculate luminance info - getting the average of pixel brightness
		// (using the V channel of HSV)
		//
		// reused to calculate the percentile of reading to luminance set
		int avgPixelIndex = 0;
		float avgPixelHsv = 0;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
			// Without pixels the last picture's 16x16 copy would be read again.
			if (bitmap == null)
				throw new IOException("picture cannot be decoded");
			scaleInto(bitmap);
			scaledBitmap.getPixels(pixels, 0, 16, 0, 0, 16, 16);
			for (int i = 0; i < 16 * 16; i++) {
				// V of HSV lies in 0..1, so the average and the percentile below do too.
				Color.colorToHSV(pixels[i], hsvBuffer);
				brightnessSamples[i] = hsvBuffer[2];
				avgPixelHsv += hsvBuffer[2];
			}
			// Using average brightness as reference
			avgPixelHsv /= 16 * 16;
			Arrays.sort(brightnessSamples);
			// binarySearch returns -(insertion point)-1 when the average is not an exact sample.
			// abs turns that into insertion point + 1, a rank of the average among the 256 sorted
			// samples.
			avgPixelIndex = Arrays.binarySearch(brightnessSamples, avgPixelHsv);
			avgPixelIndex = Math.abs(avgPixelIndex);
			TalvenexLog.warning("CameraSupport.onPictureTaken",
					"sensor: %.2f  average: %.2f  median: %.2f  avg percentile: %.2f",
					calibration, avgPixelHsv, brightnessSamples[16 * 16 / 2],
					avgPixelIndex / (double) (16 * 16));
			if (iso > 0 && shutter > 0) {
				// Example: ISO 200 and shutter 0.02 give sqrt(4/200 * 40000/0.02) = sqrt(40000) =
				// 200. An average V of 0.5 at index 128 gives 0.5^1.5 * sqrt(1) ≈ 0.354, so the
				// reading is about 70.7.
				double factors = Math.sqrt(4 / iso * (40000 / shutter));
				double exposure = Math.pow(avgPixelHsv, 1.5)
						* Math.sqrt((double) avgPixelIndex / (16 * 16) / .5);
				if (cameraId == frontCameraId) {
					frontReading = exposure * factors;
				} else {
					backReading = exposure * factors;
				}
				// The other camera's reading is kept, so lux may still come from an earlier
				// back-camera picture.
				updateLux();
				TalvenexLog.warning("CameraSupport.onPictureTaken",
						"Camera 'sensor' reading: %.2f", exposure * factors);
			}
		} catch (Exception e) {
			TalvenexLog.exception("CameraSupport.onPictureTaken", e);
		}
		// save pictures for debug purposes
		if (saveImages) {
			saveDebugImages(picture, scaledBitmap, cameraId == frontCameraId ? "front" : "back");
		}

		// Only appends while a surfaceHolder is set. The German locale writes decimal commas; the
		// tab-separated columns are calibration, average, median, percentile, ISO, aperture and
		// shutter.
		if (surfaceHolder != null && logEnabled) {
			try {
				try (FileOutputStream fos = context.openFileOutput(
						String.format("VAB_camera_%s.txt", cameraId == frontCameraId ? "front"
								: "back"), Context.MODE_APPEND)) {
					String line = String.format(Locale.GERMAN, "%.4f\t%.4f\t%.4f\t%.4f\t%.0f\t%.1f\t%.3f\n",
							calibration, avgPixelHsv, brightnessSamples[16 * 16 / 2],
							(double) avgPixelIndex / (16 * 16), iso, aperture, shutter);
					fos.write(line.getBytes());
				}
			} catch (Exception e) {
				if (TalvenexLog.verbosity <= 2)
					TalvenexLog.exception("Error writing to file", e);
			}
		}
		// finally post the callback to the handler
		handler.post(callback);
		// schedule another run as we may have some cameras in queue
		if (pictureQueue.size() > 0) {
			// The callback above fires even when no new reading was stored; re-posting this starts
			// the next queued camera.
			handler.post(this);
		}
	}


	/**
	 * notify camera for picture taking. camera will call processPicture() when
	 * done
	 */
	public void takePicture() {
		TalvenexLog.info("camSupport.takePicture", "Taking pic camSH==null: %b  queue size: %d takingPic: %b mCamera is null: %b",
				surfaceHolder == null, pictureQueue.size(), takingPicture, camera == null);

		// Only the legacy driver needs a surface; Camera2 captures straight into an ImageReader.
		if (this instanceof LegacyCameraSensor)
			if (surfaceHolder == null)
				return; // surfaceHolder required for taking a picture on a
						// SurfaceView

		if (pictureQueue.size() == 0)
			return; // nothing to do

		// A capture in progress blocks new ones for 20 s; after that the flag is treated as stale
		// and a new capture starts.
		if (takingPicture) {
			// go on only if 20 seconds have passed since the last start
			if (System.currentTimeMillis() - takeStartTime < 20000)
				return;
		}

		// stop previous camera
		if (camera != null) {
			// Releases any camera still held from a capture that never completed, before another
			// is opened.
			camera.release();
		}

		// start a new one
		takingPicture = true;
		takeStartTime = System.currentTimeMillis();
		// Consumes the queue head, so each call shoots one camera and processPicture re-posts for
		// the rest.
		final int cameraId = pictureQueue.remove(0);
		// Opening runs off the handler thread because the legacy driver sleeps and blocks during
		// its capture.
		new Thread("CameraTakePictureThread") {
			@Override
			public void run() {
				TalvenexLog.warning("CameraSupport.takePicture", "taking picture on camera %d %s",
						cameraId, cameraId == frontCameraId ? "front" : "back");
				CameraPermissionGate.openOrQueue(cameraId, CameraSensor.this);
			}
		}.start();
	}

	/**
	 * trigger picture taking.
	 */
	public void scheduleCapture(boolean clearQueue) {
		//
		// TAKE PHOTO - QUEUE CAMERAS FOR TAKING
		//
		TalvenexLog.info("CameraSupport", "Taking pics with camera");
		// Clearing also lets the found cameras be queued regardless of the has* flags.
		if (clearQueue) {
			pictureQueue.clear();
		}
		// queue for taking pictures
		if (pictureQueue.size() <= 4) {
			// enqueue the cameras that were found
			if (frontCameraId != -1 && (hasFrontCamera || clearQueue)) {
				pictureQueue.add(frontCameraId);
			}
			if (backCameraId != -1 && (hasBackCamera || clearQueue)) {
				pictureQueue.add(backCameraId);
			}
			// no camera found, add the default camera (-1) anyway
			if (frontCameraId == -1 && backCameraId == -1 && hasBackCamera) {
				pictureQueue.add(-1);
			}
		}
		if (clearQueue) {
			TalvenexLog.info("CamSupport.takePictures", "scheduling detection run for cameras. front cam: %d  back cam: %d",
					frontCameraId, backCameraId);
		}
		handler.post(this); // schedule run camera
	}

	
	@Override
	public void run() {
		takePicture();
	}

	public abstract void enumerateCameras() throws CameraAccessException;
	public abstract void openCamera(int cameraId);
	
	public static class CameraPermissionGate extends Permission {

		/**
		 * Keyed by camera id, so a second pending request for the same id replaces the earlier
		 * sensor.
		 */
		private static HashMap<Integer, CameraSensor> pendingCameras = new HashMap<Integer, CameraSensor>();
		
		public CameraPermissionGate() {
			super(true);
		}
		
		static void openOrQueue(int cameraId, CameraSensor cameraSensor) {
			
			// Without permission, the request is parked here and replayed by onGranted.
			if (Permission.find("android.permission.CAMERA").isGranted(null)) 
				cameraSensor.openCamera(cameraId);
			else {
				// The capture thread queues here while onGranted may run on the UI thread.
				synchronized (pendingCameras) {
					pendingCameras.put(cameraId, cameraSensor);
				}
				Permission.find("android.permission.CAMERA").request();
			}
		}
		/**
		 * Clears the flag when the "sensor_lux" preference is empty or unset
		 */
		@Override
		protected void onActivityAttached() {
			super.onActivityAttached();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Permission.activityRef.get());
			String luxSensor = prefs.getString("sensor_lux", "");
			if (luxSensor.length() == 0 || luxSensor.equals("\uFFFD")) {
				important = false;
			}
		}
		
		@Override
		public void onGranted() {
			// Each entry goes through openOrQueue again, so it opens only if the permission is now
			// granted.
			synchronized (pendingCameras) {
				for (Map.Entry<Integer, CameraSensor> entry : CameraSensor.CameraPermissionGate.pendingCameras.entrySet()) {
					openOrQueue(entry.getKey(), entry.getValue());
				}
				pendingCameras.clear();
			}
		}
		
		@Override
		protected boolean hasPending() {
			return pendingCameras.size() > 0;
		}

		@Override
		public String getPermissionName() {
			return "android.permission.CAMERA";
		}
		
	}
	
}
