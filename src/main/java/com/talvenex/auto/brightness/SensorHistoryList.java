package com.talvenex.auto.brightness;

import com.talvenex.auto.brightness.graph.Filter;
import com.talvenex.auto.brightness.graph.IdentityFilter;
import com.talvenex.auto.brightness.graph.Sample;
import com.talvenex.auto.brightness.graph.WindowFilter;

import java.util.ArrayList;

/**
 * Recent light readings and their smoothed value. currentValue is the time-weighted average of the
 * readings over the last avgTime ms (avgDown ms while it falls, when set), so it moves to target
 * over that time; a reading further than avgOverride percent away is taken at once. The value
 * handed out by getBrightness changes only by more than jitter percent and, with a steady screen,
 * only shortly after an accepted touch.
 */
public class SensorHistoryList {
	public float target;
	public float currentValue;
	private final ArrayList<Sample> readings = new ArrayList<>();
	private float reported = -1;
	private boolean near;
	private long lastTouch;
	private Filter filter = new IdentityFilter();
	private int jitter, avgTime, avgDown, avgOverride, screenTouch, screenTouchRecalc;

	SensorHistoryList(long now) {
		// A touch "long ago", so a steady screen still takes the first reading.
		lastTouch = now - Integer.MAX_VALUE;
	}

	public void setParams(int jitter, int avgTime, int avgDown, int avgOverride, boolean defibrillator, int screenTouch, int screenTouchRecalc) {
		this.jitter = jitter;
		this.avgTime = avgTime;
		this.avgDown = avgDown;
		this.avgOverride = avgOverride;
		this.screenTouch = screenTouch;
		this.screenTouchRecalc = screenTouchRecalc;
		// a flickering sensor reports the top of its last second
		if (defibrillator != filter instanceof WindowFilter)
			filter = defibrillator ? new WindowFilter(50) : new IdentityFilter();
	}

	/**
	 * Readings are held while the proximity sensor is near.
	 */
	public void updateTarget(float lux, long now) {
		if (near)
			return;
		target = filter.filter(lux);
		if (readings.isEmpty() || Math.abs(target - currentValue) > currentValue * avgOverride / 100f && avgOverride > 0)
			readings.clear();
		readings.add(new Sample(target, now));
		update(now);
	}

	public void setProximity(boolean near, long now) {
		this.near = near;
		update(now);
	}

	public void resetToTarget() {
		readings.clear();
		readings.add(new Sample(target, System.currentTimeMillis()));
		currentValue = reported = target;
	}

	/**
	 * With a steady screen, a touch is accepted at most once every screenTouch seconds.
	 */
	public boolean onScreenTouched(long now) {
		if (now - lastTouch < screenTouch * 1000L)
			return false;
		lastTouch = now;
		return true;
	}

	public boolean hasChanged(long now) {
		update(now);
		if (screenTouch > 0 && now - lastTouch > screenTouchRecalc * 1000L)
			return false;
		return reported < 0 || Math.abs(currentValue - reported) > reported * jitter / 100f;
	}

	public float getBrightness(long now) {
		if (hasChanged(now))
			reported = currentValue;
		return reported;
	}

	private void update(long now) {
		long window = target < currentValue && avgDown > 0 ? avgDown : avgTime;
		// the oldest reading kept is the one in force when the window starts
		while (readings.size() > 1 && readings.get(1).timeMillis <= now - window)
			readings.remove(0);
		double sum = 0;
		long covered = 0;
		for (int i = 0; i < readings.size(); i++) {
			long from = Math.max(readings.get(i).timeMillis, now - window);
			long to = i + 1 < readings.size() ? readings.get(i + 1).timeMillis : now;
			if (to > from) {
				sum += readings.get(i).value * (to - from);
				covered += to - from;
			}
		}
		currentValue = covered > 0 ? (float) (sum / covered) : target;
	}
}
