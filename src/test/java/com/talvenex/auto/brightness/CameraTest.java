/*
 * Tests the camera light readings under Robolectric. The first test runs the
 * android.hardware.Camera path inside the launched service: the permission request, the stored
 * camera name, and a reading posted to luxHistory. The second checks that Camera2Sensor closes its
 * device when the system reports an error. picture builds the grey JPEG that the first test feeds
 * in.
 */
package com.talvenex.auto.brightness;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.SurfaceView;

import com.talvenex.library.TaskScheduler;
import com.talvenex.auto.brightness.tasks.CameraGrabTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/** A grey JPEG whose EXIF says ISO 200 and 1/50 s. */
	private static byte[] picture() throws Exception {
		// The image is a uniform mid-grey, so one decoded pixel stands for every sample the
		// expected reading uses below.
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 24; y++)
				image.setRGB(x, y, 0x808080);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		// The puts fill all 64 bytes, which is the size the segment length below counts for the
		// TIFF data.
		ByteBuffer tiff = ByteBuffer.allocate(64)   // big-endian TIFF
				.put(new byte[]{'M', 'M', 0, 42}).putInt(8)
				.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0)
				.putShort((short) 2)
				.putShort((short) 0x829A).putShort((short) 5).putInt(1).putInt(56)
				.putShort((short) 0x8827).putShort((short) 3).putInt(1).putShort((short) 200).putShort((short) 0)
				.putInt(0)
				.putInt(1).putInt(50);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The EXIF segment goes right after the JPEG's two-byte start marker, ahead of the
		// encoder's own segments; its length field counts its own two bytes, the six-byte Exif
		// header and the 64 TIFF bytes.
		out.write(plain, 0, 2);
		out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, 0, 2 + 6 + 64, 'E', 'x', 'i', 'f', 0, 0});
		out.write(tiff.array());
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	@Test
	public void camerasReadTheLightWhenAllowed() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// a service that has run a while has stored its last reading
		prefs.edit().putInt("wizard_ran", 1).putBoolean("enable_auto", true).putInt("saved_sensor_value", 100).commit();
		// One back-facing camera with id 0, and permission to draw overlays, are set up before
		// launch.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowSettings.setCanDrawOverlays(true);
		Auto_Brightness activity = new Harness().launch();
		Auto_Brightness_Service service = activity.service;
		CameraSensor camera = service.cameraSensor;

		// the settings screen's switch turns camera support on; the first capture tries every camera
		int opened = ShadowCamera.getLastOpenedCameraId();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		prefs.edit().putBoolean("cam_support", true).commit();
		// The scheduled grab task is fetched and run by hand instead of waiting for its timer.
		CameraGrabTask grab = (CameraGrabTask) TaskScheduler.findTask(CameraGrabTask.class);
		grab.execute();
		// the system reports the overlay's preview surface
		SurfaceView preview = (SurfaceView) service.overlay.getChildAt(0);
		service.overlay.surfaceChanged(preview.getHolder(), 0, 1, 1);

		// without the permission the capture waits for it
		grab.execute();
		Harness.idle(300);
		assertEquals(opened, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Granting the permission and passing the result to the activity lets the waiting capture
		// open the back camera.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(camera.backCameraId, ShadowCamera.getLastOpenedCameraId());
		assertNotEquals(-1, camera.backCameraId);

		// that first picture stores the back camera's name, which lets the user turn it on
		byte[] jpeg = picture();
		camera.processPicture(jpeg, camera.backCameraId);
		// Idling lets the results the picture posted reach the preferences and the service.
		Harness.idle(100);
		assertEquals(camera.backCameraName, prefs.getString("sensor_camera_back", ""));
		prefs.edit().putBoolean("enable_camera_back", true).commit();
		// A fresh BrightnessSettings rereads the preferences, so this checks that the flag holds
		// after a reload.
		assertTrue("and it stays on at the next load", new BrightnessSettings(activity, service.curvePoints).cameraBackEnabled);

		// the picture's exposure and pixels give the reading
		float[] hsv = new float[3];
		// The expected value repeats the reading's arithmetic: the HSV value of the decoded grey
		// fills all 256 samples, so their average and its rank among them are fixed.
		Color.colorToHSV(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(0, 0), hsv);
		float[] samples = new float[256];
		float average = 0;
		for (int i = 0; i < 256; i++) {
			samples[i] = hsv[2];
			average += hsv[2];
		}
		average /= 256;
		int rank = Math.abs(Arrays.binarySearch(samples, average));
		// 200 and 1/50 are the ISO and exposure time that picture writes into the EXIF.
		double expected = Math.pow(average, 1.5) * Math.sqrt((double) rank / 256 / .5) * Math.sqrt(4 / 200f * (40000 / (1 / 50f)));
		// Processed again with enable_camera_back on, the picture gives the lux checked here and,
		// after idling, the service's target.
		camera.processPicture(jpeg, camera.backCameraId);
		assertEquals(expected, camera.lux, 0.001);
		Harness.idle(100);
		assertEquals("posted to the service in place of the light sensor", (float) expected, service.luxHistory.target, 0.001);
	}

	@Test
	public void camera2ReleasesTheCameraAfterAnError() throws Exception {
		// One back-facing camera with id 0 that lists a 32×24 JPEG size, so the sensor has a back
		// camera to open.
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* JPEG as the camera lists it */, new Size(32, 24)).build());
		shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		Camera2Sensor camera = new Camera2Sensor(RuntimeEnvironment.getApplication(), null);
		// takingPicture is set as if a capture were running, so the test can see the error clear
		// it.
		camera.takingPicture = true;
		camera.openCamera(camera.backCameraId);
		Harness.idle(100);

		// the system reports the camera in use by another app
		Field device = ShadowCameraManager.class.getDeclaredField("lastDevice"), callback = ShadowCameraManager.class.getDeclaredField("lastCallback");
		device.setAccessible(true);
		callback.setAccessible(true);
		final CameraDevice opened = (CameraDevice) device.get(null);
		((CameraDevice.StateCallback) callback.get(null)).onError(opened, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
		assertFalse("the next picture need not wait", camera.takingPicture);
		// A closed CameraDevice refuses createCaptureRequest with IllegalStateException, which
		// shows that the sensor closed it.
		assertThrows("closed", IllegalStateException.class, () -> opened.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE));
	}
}
