/*
 * Requests a camera capture from the service. It first copies the front and back camera settings
 * onto the camera sensor, and has the overlay build a preview surface when the sensor has no
 * surface holder. The interval is cameraReadInterval seconds in milliseconds.
 */
package com.talvenex.auto.brightness.tasks;

import com.talvenex.auto.brightness.Auto_Brightness_Service;
import com.talvenex.library.TaskScheduler.Task;
import com.talvenex.library.TaskScheduler.TaskAbortException;
import com.talvenex.library.TaskScheduler.TaskOptions;
import com.talvenex.library.TalvenexLog;

public class CameraGrabTask extends Task {
	Auto_Brightness_Service service;

	public CameraGrabTask(final Auto_Brightness_Service service, final boolean hasDelay) {
		super("CameraGrabber", service.settings.cameraReadInterval * 1000L,
				true, new TaskOptions(true, hasDelay));
		this.service = service;
	}

	@Override
	public void execute() {
		TalvenexLog.info("camera grabber", "starting picture grab sensorson: %b, camSH check: %b",
				service.sensorsRunning, service.cameraSensor.surfaceHolder == null && service.overlay != null);
		// Stopped sensors end the run early without throwing.
		if (!service.sensorsRunning)
			return;
		if (service.cameraSensor.surfaceHolder == null && service.overlay != null)
			service.overlay.createPreviewSurface();
		service.cameraSensor.hasBackCamera = service.settings.cameraBackEnabled;
		service.cameraSensor.hasFrontCamera = service.settings.cameraFrontEnabled;
		service.cameraSensor.scheduleCapture(false);
		// After scheduling, disabled camera support or stopped sensors raise TaskAbortException to
		// the scheduler.
		if (!service.settings.camSupport || !service.sensorsRunning)
			throw new TaskAbortException();
	}
}
