/*
 * One curve point: a lux value and a brightness level with a package-visible selected flag,
 * ordered by lux alone.
 */
package com.talvenex.auto.brightness.graph;

// lux curve point
public class LuxPoint implements Comparable<LuxPoint> {
	public float lux = 0;
	public int level = 0;
	boolean selected;

	LuxPoint(final float lux, final int level) {
		this(lux, level, false);
	}

	LuxPoint(final float lux, final int level, final boolean selected) {
		set(lux, level);
		this.selected = selected;
	}

	// -1 keeps the current value
	void set(float lux, int level) {
		// In the constructor this.lux and this.level are still 0, so -1 there yields 0.
		if (lux == -1)
			lux = this.lux;
		if (level == -1)
			level = this.level;
		this.lux = lux;
		this.level = level;
	}


	@Override
	public int compareTo(final LuxPoint o) {
		return Float.compare(this.lux, o.lux);
	}
}
