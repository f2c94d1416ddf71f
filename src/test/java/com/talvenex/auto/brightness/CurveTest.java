/*
 * Tests the lux curve model and the Graph view under Robolectric, using only the behaviour that
 * the assertions check. The curve tests parse a text of points, then select, move, remove or
 * spread a point, and then check the result through size(), get(), findSelected(), interpolate()
 * or serialize(). The Graph test sends raw touches on a view laid out at a known size. Its
 * expected lux and brightness values come from the same unit grid that the view draws on.
 */
package com.talvenex.auto.brightness;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.graph.LuxPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CurveTest {
	/**
	 * Each test builds its curve and view on the Robolectric application context, so nothing needs
	 * an activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The helper discards the count of bad points from parseCurve, so callers must only pass
	 * well-formed text.
	 */
	private LuxCurve curve(String points) {
		LuxCurve curve = new LuxCurve(context);
		curve.parseCurve(points);
		return curve;
	}

	@Test
	public void parseCurveCountsBadPointsAndNeedsAPointAtZeroLux() {
		LuxCurve curve = new LuxCurve(context);
		// A new curve starts with the first preset, so its size is the value that a rejected parse
		// is later compared against.
		int preset = curve.size();
		// The result is the number of bad entries. The three points are stored sorted by lux, so
		// 100 ends up at index 1, between 0 and 1000.
		assertEquals(0, curve.parseCurve("Pt: 0 10;Pt: 1000 90;Pt: 100 50"));
		assertEquals("sorted by lux", 100, (int) curve.get(1).lux);
		// Two entries are bad: "0 20" lacks the "Pt:" prefix and "100 x" has no numeric level. The
		// two good points are kept.
		assertEquals(2, curve.parseCurve("Pt: 0 10;0 20;Pt: 100 x;Pt: 100 50"));
		assertEquals(2, curve.size());
		// A curve with no point at 0 lux is refused with -1, and the curve falls back to the first
		// preset.
		assertEquals(-1, curve.parseCurve("Pt: 5 10;Pt: 100 50"));
		assertEquals("replaced by the first preset", preset, curve.size());
		// Serialization writes lux with four decimals and an integer level, and ends every point
		// with ';'.
		assertEquals("Pt: 0.0000 10;Pt: 100.0000 50;", curve("Pt: 0 10;Pt: 100 50").serialize());
	}

	@Test
	public void updateSelectedAddsOneSelectedPointAndMovesIt() {
		LuxCurve curve = curve("Pt: 0 10;Pt: 100 50;Pt: 1000 100");
		// A selected point at 500 lux falls between 100 and 1000, at index 2.
		curve.updateSelected(500, 80);
		assertEquals(2, curve.findSelected());
		// A level of -1 moves only the lux. The point keeps level 80 and is resorted to index 1,
		// ahead of 100, and no second selected point is added.
		curve.updateSelected(50, -1);
		assertEquals("moved, kept its level, and resorted", 1, curve.findSelected());
		assertEquals(80, curve.get(1).level);
		assertEquals(4, curve.size());
		curve.removeSelected();
		assertEquals(3, curve.size());
	}

	@Test
	public void interpolateStaysWithinBoundsAndPlainLevelsWithoutSelection() {
		LuxCurve curve = curve("Pt: 0 10;Pt: 100 50;Pt: 1000 100;Pt: 10000 200");
		assertEquals(200, curve.interpolate(99));
		assertEquals(50, curve.interpolate(1));
		curve.curvature = 5;
		curve.updateSelected(1100, 255);
		assertEquals(255, curve.interpolate(4));
		curve.updateSelected(1100, 1);
		assertTrue(curve.interpolate(4) < 200);
		assertTrue(curve.interpolate(0) >= 1);
	}

	@Test
	public void adjustNeighborsKeepsThePointAndDropsCloseOnes() {
		LuxCurve curve = curve("Pt: 0 10;Pt: 100 50;Pt: 1000 100;Pt: 10000 200");
		curve.curvature = 5;
		curve.updateSelected(1100, 150);
		curve.adjustNeighbors();
		assertEquals(-1, curve.findSelected());
		assertEquals(4, curve.size());
		LuxPoint kept = curve.get(2);
		assertEquals(1100, (int) kept.lux);
		assertEquals(150, kept.level);
		for (LuxPoint point : curve)
			assertFalse("the point at 1000 lux is too close", point.lux == 1000);
		assertTrue("the right neighbor rises", curve.get(3).level > 200);

		// with no width only the point moves
		curve = curve("Pt: 0 10;Pt: 100 50;Pt: 1000 100;Pt: 10000 200");
		curve.curvature = 0;
		curve.updateSelected(1100, 150);
		curve.adjustNeighbors();
		assertEquals("Pt: 0.0000 10;Pt: 100.0000 50;Pt: 1100.0000 150;Pt: 10000.0000 200;", curve.serialize());
	}

	/**
	 * The event goes straight to onTouchEvent, so the view's dispatch path is skipped.
	 */
	private static void touch(Graph graph, int action, float x, float y) {
		graph.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void graphMapsTouchesToLuxAndBrightness() {
		Graph graph = new Graph(context, null);
		// 110.5 units wide and 77.5 high: one unit is ten pixels
		graph.layout(0, 0, 1105, 775);
		// The lux handle sits at 100·log(lux)/log(maxLux) units plus half a unit of margin, and
		// each unit is ten pixels.
		float luxTab = (float) (100 * Math.log(graph.lux) / Math.log(graph.maxLux) + 0.5) * 10;
		touch(graph, MotionEvent.ACTION_DOWN, luxTab, 755);
		// Releasing at 505 px is 50.5 units, or 50 after the margin. That is half of the 100-unit
		// log axis, which the test expects to be 122 lux.
		touch(graph, MotionEvent.ACTION_UP, 505, 755);
		assertEquals("half way on the log scale", 122, (int) graph.lux);
		// The brightness axis is 70 units tall with a 0.5-unit top margin: a level of 255 sits at
		// 5 px and a level of 0 at 705 px.
		float brightnessTab = (255 - graph.brightness) * 70 / 255 * 10 + 5;
		touch(graph, MotionEvent.ACTION_DOWN, 1040, brightnessTab);
		// 355 px is 35 of 70 units down, and 255 − 35·255/70 = 127.5, which truncates to 127.
		touch(graph, MotionEvent.ACTION_MOVE, 1040, 355);
		assertEquals(127, (int) graph.brightness);
		touch(graph, MotionEvent.ACTION_UP, 1040, 0);
		assertEquals("clamped to full brightness", 255, (int) graph.brightness);
		// A press at (50,50) is on neither handle, so the later release changes nothing.
		touch(graph, MotionEvent.ACTION_DOWN, 50, 50);
		touch(graph, MotionEvent.ACTION_UP, 50, 400);
		assertEquals("a touch away from both tabs drags nothing", 255, (int) graph.brightness);
	}
}
