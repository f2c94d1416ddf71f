package com.talvenex.auto.brightness.graph;

// sensor value with its timestamp
public class Sample {
	public float value;
	/**
	 * Wall-clock milliseconds, compared against System.currentTimeMillis in WindowFilter.
	 */
	public long timeMillis;

	public Sample(final float value, final long timeMillis) {
		this.value = value;
		this.timeMillis = timeMillis;
	}
}
