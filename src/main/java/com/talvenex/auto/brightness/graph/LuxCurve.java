/*
 * Keeps brightness points sorted by lux. It fills them from string-array presets or from "Pt: lux
 * level;" text, and writes them back in that form. One point can be marked selected:
 * updateSelected adds or moves it, interpolate works out how much another point's level follows
 * it, and adjustNeighbors applies that and drops points of nearby lux.
 */
package com.talvenex.auto.brightness.graph;

import android.content.Context;
import android.text.TextUtils;

import com.talvenex.auto.brightness.R;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.TalvenexLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

// curve
public class LuxCurve extends ArrayList<LuxPoint> {
	public boolean dirty = true;
	public int pathWidth;
	public int pathHeight = 0;
	/**
	 * Falloff width in log1p(lux) units used by interpolate; zero or less moves only the selected
	 * point.
	 */
	public float curvature;
	public float baseline;
	private WeakReference<Context> contextRef;

	/**
	 * Context is needed for accessing resources
	 */
	public LuxCurve(final Context context) {
		super();
		contextRef = new WeakReference<>(context);
		loadPreset(0);
		curvature = 0;
	}

	// point parser
	private LuxPoint parsePoint(final String pointString) {
		// Expects space-separated "Pt:", a float lux and an int level, and ignores later tokens. A
		// wrong prefix, fewer than three tokens or a bad number give null; e.g. "Pt: 12.5 40"
		// gives lux 12.5, level 40.
		try {
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
			splitter.setString(pointString);
			int gen = 0;
			boolean valid = false;
			LuxPoint pt = null;
			float lux = 0;
			int level = 0;
			for (final String token : splitter)
				switch (gen++) {
					case 0:
						valid = token.equals("Pt:");
						break;
					case 1:
						lux = Float.parseFloat(token);
						break;
					case 2:
						level = Integer.parseInt(token);
						pt = new LuxPoint(lux, level);
				}
			return valid && pt != null ? pt : null;
		} catch (Exception e) {
			return null;
		}
	}

	// re-interpolates the levels around the selected point, deselects it and removes points whose lux is close to it
	public void adjustNeighbors() {
		// pos and end become the first and last index whose log1p(lux) lies within 0.2 of the
		// selected point's. E.g. lux 100 (about 4.615) and lux 110 (about 4.710) are in range.
		int selected = findSelected();
		int pos = size();
		if (selected != -1) {
			int end = 0;
			for (int i = 0; i < size(); ++i) {
				if (Math.abs(Math.log1p(get(i).lux) - Math.log1p(get(selected).lux)) < 0.2) {
					if (i < pos)
						pos = i;
					if (i > end)
						end = i;
				}
				if (Math.abs(i - selected) > 1)
					get(i).level = interpolate(i);
			}
			// Both values are computed before either neighbor is written, because interpolate
			// reads the neighbors' current levels.
			// The first point has no left neighbor.
			int left = selected > 0 ? interpolate(selected - 1) : 0;
			// Deselecting must follow this call: with no selected point, interpolate just returns
			// the offset's own level.
			int right = interpolate(selected + 1);
			get(selected).selected = false;
			if (selected > 0)
				get(selected - 1).level = left;
			// When the selected point is last, nothing is removed, not even close points on its
			// left.
			if (selected < size() - 1) {
				get(selected + 1).level = right;
			} else return;
			for (int i = end; i > selected; --i)
				remove(i);
			// Each removal shifts the selected point down one, so selected follows it until it
			// reaches pos.
			while (pos < selected)
				remove(--selected);
		}
	}

	// load a preset curve into the lux curve
	public void loadPreset(final int presetIndex) {
		clear();
		int resourceId;
		switch (presetIndex) {
			case 1:
				resourceId = R.array.preset_TFT_bright;
				break;
			case 2:
				resourceId = R.array.preset_AMOLED;
				break;
			case 3:
				resourceId = R.array.preset_AMOLED_bright;
				break;
			case 4:
				resourceId = R.array.preset_AMOLED_dim;
				break;
			case 5:
				resourceId = R.array.preset_S_Curve;
				break;
			default:
				resourceId = R.array.preset_TFT_normal;
				break;
		}
		final String[] points = BaseFragment.getStringArrayRes(contextRef.get(), resourceId);
		for (final String entry : points) {
			// Resource entries lack the "Pt:" prefix, so it is added here to reuse parsePoint;
			// unparsable entries are skipped.
			final LuxPoint pt = parsePoint("Pt: " + entry);
			if (pt != null)
				add(pt);
		}
		Collections.sort(this);
		dirty = true;
	}

	public String serialize() {
		StringBuilder luxpoints = new StringBuilder();
		// The English locale keeps '.' as the decimal separator so parsePoint can read it back,
		// e.g. "Pt: 12.5000 40;"; the selection flag is not written.
		for (LuxPoint point : this)
			luxpoints.append(String.format(Locale.ENGLISH, "Pt: %.4f %d;", point.lux, point.level));
		if (TalvenexLog.verbosity >= 7)
			TalvenexLog.info("luxArray.getAsString", "LuxPoints string: %s", luxpoints.toString());
		return luxpoints.toString();
	}

	// interpolate between 2 neighbor curve points depending of the position of the selected point
	public int interpolate(final int offset) {
		final int result;
		LuxPoint point1;
		int selectedIndex = findSelected();
		if (selectedIndex >= 0 && selectedIndex <= size() - 1 && offset != selectedIndex && offset <= size() - 1) {
			final LuxPoint selected = get(selectedIndex);
			if (selectedIndex == 0)
				point1 = new LuxPoint(selected.lux, selected.level);
			else point1 = get(selectedIndex - 1);
			final LuxPoint point2;
			if (selectedIndex == size() - 1) {
				point2 = new LuxPoint(selected.lux, point1.level);
			} else point2 = get(selectedIndex + 1);
			double selectedLux = Math.log1p(selected.lux), lux1 = Math.log1p(point1.lux), lux2 = Math.log1p(point2.lux), level = selected.level;
			// normalize logarithm values
			if (selectedLux < 1)
				selectedLux = 1;
			if (lux1 < 1)
				lux1 = 1;
			// E.g. neighbors at lux 10 level 50 and lux 1000 level 150, with the selected point at
			// lux 100 level 120, give percent about 0.49, a line level about 99.2 and discrete
			// about 20.8.
			double percent = ((selectedLux - lux1) / (lux2 - lux1));
			double level1 = point1.level, level2 = point2.level;
			double interpolated = level1 + (level2 - level1) * percent;
			double discrete = level - interpolated;
			double indexPosition = Math.log1p(get(offset).lux);
			// clamp the position to at least 1
			if (indexPosition < 1)
				indexPosition = 1;
			if (curvature > 0) {
				// scale the offset by cos^2 of the log-lux distance to the selected point
				indexPosition = (indexPosition - selectedLux) * (Math.PI / 2) / curvature;
				if (Math.abs(indexPosition) > Math.PI / 2)
					indexPosition = Math.PI / 2;
				indexPosition = discrete * Math.pow(Math.cos(indexPosition), 2);
			} else {
				// A width of 0 moves only the selected point.
				indexPosition = 0;
			}
			indexPosition = indexPosition + get(offset).level;
			if (indexPosition < 1)
				result = 1;
			else result = (int) (indexPosition > 255 ? 255 : indexPosition);
			return result;
		} else {
			result = get(offset >= size() ? size() - 1 : offset).level;
			return result;
		}
	}

	public void removeSelected() {
		int selected = findSelected();
		if (selected != -1)
			remove(selected);
		dirty = true;
	}

	// curve parser
	public int parseCurve(final String curvePoints) {
		// Returns how many entries failed to parse, -1 when the parsed points did not begin at lux
		// 0 and the default preset replaced them, or -2 on an exception.
		try {
			int failed = 0;
			clear();
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
			splitter.setString(curvePoints);
			for (final String pt : splitter) {
				final LuxPoint point = parsePoint(pt);
				if (point != null) {
					add(point);
				} else ++failed;
			}
			// The first entry in string order is checked, before sorting, so "Pt: 5 10;Pt: 0 1;"
			// loads the default preset; empty input loads it too but keeps the failure count.
			if (size() == 0 || get(0).lux != 0) {
				if (this.size() != 0)
					failed = -1;
				loadPreset(0);
			}
			dirty = true;
			Collections.sort(this);
			return failed;
		} catch (Exception e) {
			return -2;
		}
	}

	/**
	 * Adds a new selected point when none is selected, else moves the selected one; -1 keeps a
	 * current value, which for a new point is 0.
	 */
	public void updateSelected(final float lux, final int level) {
		final int sel = findSelected();
		if (sel == -1) {
			add(new LuxPoint(lux, level, true));
		} else {
			final LuxPoint selected = get(sel);
			selected.set(lux, level);
		}
		Collections.sort(this);
		dirty = true;
	}

	public int findSelected() {
		for (int i = 0; i < size(); ++i)
			if (get(i).selected)
				return i;
		return -1;
	}
}
