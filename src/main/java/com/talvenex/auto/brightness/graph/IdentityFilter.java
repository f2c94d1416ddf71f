/*
 * Returns each input unchanged, so no smoothing is applied.
 */
package com.talvenex.auto.brightness.graph;

// exact copy filter
public class IdentityFilter implements Filter {
	@Override
	public float filter(final float input) {
		return input;
	}
}
