package com.talvenex.auto.brightness.graph;

// realtime data filter
public interface Filter {
	/**
	 * Maps one reading to the value passed on; implementations may keep state between calls.
	 */
	float filter(float input);
}
