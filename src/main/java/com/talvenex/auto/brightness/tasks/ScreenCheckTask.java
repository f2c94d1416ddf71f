/*
 * Runs every 60000 ms to check the service against its settings and the screen. It refreshes
 * screen state and saves the current lux, and stops the service when auto brightness is off and
 * listeners exist. It stops sensors when the screen is off, and with camera support it can start a
 * new camera grab.
 */
package com.talvenex.auto.brightness.tasks;

import com.talvenex.auto.brightness.Auto_Brightness_Service;
import com.talvenex.library.TaskScheduler.Task;
import com.talvenex.library.TaskScheduler.TaskAbortException;
import com.talvenex.library.TaskScheduler.TaskOptions;
import com.talvenex.library.TalvenexLog;

public class ScreenCheckTask extends Task {
	Auto_Brightness_Service service;

	public ScreenCheckTask(final Auto_Brightness_Service service) {
		super("ScreenCheckRun", 60000, true, new TaskOptions(true, false));
		this.service = service;
	}

	@Override
	public void execute() {
		service.checkScreenState();
		// The lux is truncated to int, e.g. 12.9 is saved as 12.
		service.settings.setSavedSensorValue((int) service.luxHistory.currentValue);
		if (!service.settings.autoEnabled && service.listeners.size() > 0) {
			if (TalvenexLog.verbosity >= 1)
				TalvenexLog.info("Service.CurrentSensorRunner", "Auto brightness is off, so stop the service");
			service.stopSelf();
			throw new TaskAbortException();
		}
		// Screen off always aborts this task, after stopping sensors if they were running.
		if (!service.screenOn) {
			if (service.sensorsRunning) {
				if (TalvenexLog.verbosity >= 1)
					TalvenexLog.warning("Service.CurrentSensorRunner", "Screen is off, but we got sensor event?!? Turning off!");
				service.stopSensors();
			}
			throw new TaskAbortException();
		}
		// camera is enabled: recreate the preview surface if needed and schedule another grab
		else if (service.settings.camSupport && service.sensorsRunning) {
			if (service.cameraSensor.hasBackCamera || service.cameraSensor.hasFrontCamera) {
				// Compares the capture start time with now plus four read intervals, e.g. a 5 s
				// interval gives now plus 20000 ms, so any start time before that passes.
				if (service.cameraSensor.takeStartTime < System.currentTimeMillis() + service.settings.cameraReadInterval * 1000 * 4) {
					TalvenexLog.warning("camera oops", "camSH is null %b", service.cameraSensor.surfaceHolder == null);
					if (service.cameraSensor.surfaceHolder == null && service.sensorsRunning && service.overlay != null)
						service.overlay.createPreviewSurface();
					TalvenexLog.warning("camera oops", "cam taking pic %b", service.cameraSensor.takingPicture);
					TalvenexLog.warning("camera oops", "mCamera is null %b", service.cameraSensor.camera == null);
					TalvenexLog.info("screenCheckRun", "Scheduling camera grab in %dms", service.settings.cameraReadInterval * 1000);
					// Built with hasDelay false; the new task object is not kept here.
					new CameraGrabTask(service, false);
				}
			}
		}
	}
}
