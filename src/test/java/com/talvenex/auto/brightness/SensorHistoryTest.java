/*
 * Drives SensorHistoryList directly with chosen timestamps, so no clock or sensor is involved. The
 * history helper configures each list through setParams. Each test then feeds updateTarget and
 * reads getBrightness or hasChanged at later times. The cases cover linear smoothing with separate
 * rise and fall times, a jump past an override percentage, holding while near, touch-gated changes
 * and the flicker filter.
 */
package com.talvenex.auto.brightness;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SensorHistoryTest {

	/**
	 * Arguments follow setParams order: jitter, rise time, fall time, override percentage,
	 * defibrillator flag and touch interval, and the last setParams argument is 3 for every test.
	 */
	private static SensorHistoryList history(int jitter, int avgTime, int avgDown, int avgOverride, boolean defibrillator, int screenTouch) {
		SensorHistoryList history = new SensorHistoryList(0);
		history.setParams(jitter, avgTime, avgDown, avgOverride, defibrillator, screenTouch, 3);
		return history;
	}

	@Test
	public void smoothedValueMovesToTheTargetOverTheAverageTime() {
		SensorHistoryList history = history(0, 1000, 4000, 0, false, 0);
		history.updateTarget(100, 0);
		history.updateTarget(200, 5000);
		assertEquals(200, history.target, 0);
		// Rising from 100 to 200 over avgTime 1000 starting at 5000, half the step is done at
		// 5500: 100 + 100 × 0.5 = 150.
		assertEquals(150, history.getBrightness(5500), 0.01);
		assertEquals(200, history.getBrightness(6000), 0.01);
		// falling takes avgDown
		history.updateTarget(100, 10000);
		// Falling uses avgDown 4000, so 1000 ms in a quarter of the 100 step is gone (200 − 25 =
		// 175), and 100 is reached at 14000.
		assertEquals(175, history.getBrightness(11000), 0.01);
		assertEquals(100, history.getBrightness(14000), 0.01);
	}

	@Test
	public void aBigStepJumpsAndSmallChangesStayUnderTheJitter() {
		SensorHistoryList history = history(10, 2000, 0, 30, false, 0);
		history.updateTarget(100, 0);
		assertEquals(100, history.getBrightness(0), 0);
		history.updateTarget(200, 1000);
		assertEquals("over 30 % jumps at once", 200, history.getBrightness(1000), 0);
		history.updateTarget(230, 2000);
		// 230 is 15 % over 200, but halfway through avgTime 2000 the smoothed value is near 215,
		// only 7.5 % over, so no change is reported until the full step lands at 4000.
		assertFalse(history.hasChanged(3000));
		assertEquals("within 10 % of what was handed out", 200, history.getBrightness(3000), 0);
		assertTrue(history.hasChanged(4000));
		assertEquals(230, history.getBrightness(4000), 0);
	}

	@Test
	public void readingsWhileNearAreHeld() {
		SensorHistoryList history = history(0, 0, 0, 0, false, 0);
		history.updateTarget(100, 0);
		history.setProximity(true, 10);
		// This low reading arrives while near and must leave the output at 100.
		history.updateTarget(5, 20);
		assertEquals(100, history.getBrightness(30), 0);
		history.setProximity(false, 40);
		history.updateTarget(5, 50);
		assertEquals(5, history.getBrightness(60), 0);
	}

	@Test
	public void steadyScreenChangesOnlyAfterAnAcceptedTouch() {
		SensorHistoryList history = history(0, 0, 0, 0, false, 30);
		history.updateTarget(100, 0);
		assertTrue(history.onScreenTouched(1000));
		assertEquals(100, history.getBrightness(1000), 0);
		history.updateTarget(300, 10000);
		assertFalse("outside the 3 s after the touch", history.hasChanged(10000));
		assertFalse("at most one touch every 30 s", history.onScreenTouched(20000));
		assertTrue(history.onScreenTouched(40000));
		assertEquals(300, history.getBrightness(40000), 0);
	}

	@Test
	public void defibrillatorReportsTheTopOfAFlickeringSensor() {
		SensorHistoryList plain = history(0, 0, 0, 0, false, 0), steadied = history(0, 0, 0, 0, true, 0);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			// All six readings share one timestamp and alternate 100 and 10; the last one is 10,
			// which the plain history keeps as its target.
			plain.updateTarget(i % 2 == 0 ? 100 : 10, now);
			steadied.updateTarget(i % 2 == 0 ? 100 : 10, now);
		}
		assertEquals(10, plain.target, 0);
		assertEquals(100, steadied.target, 0);
	}
}
