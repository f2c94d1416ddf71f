/*
 * Wraps the service in a 500 ms scheduler task whose only work is one onSensorChanged call.
 */
package com.talvenex.auto.brightness.tasks;

import com.talvenex.auto.brightness.Auto_Brightness_Service;
import com.talvenex.library.TaskScheduler.Task;
import com.talvenex.library.TaskScheduler.TaskOptions;

// periodically re-runs the service's sensor handling without a new event
public class SensorInterpolatorTask extends Task {
	Auto_Brightness_Service service;

	public SensorInterpolatorTask(final Auto_Brightness_Service service) {
		super("SensorInterpolator", 500L, true, new TaskOptions(true, false));
		this.service = service;
	}

	@Override
	public void execute() {
		// Passes null as the event, so onSensorChanged must handle a null argument.
		service.onSensorChanged(null);
	}
}
