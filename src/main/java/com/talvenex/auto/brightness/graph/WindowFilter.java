/*
 * Keeps recent timestamped readings in a circular list, trimming old ones and appending one on
 * every call.
 */
package com.talvenex.auto.brightness.graph;

import com.talvenex.library.CircularArrayList;

// returns the maximum of the last second's samples when they fluctuate, otherwise the input
public class WindowFilter extends CircularArrayList<Sample> implements Filter {
	public WindowFilter(final int sz) {
		super(sz);
	}

	@Override
	public float filter(final float input) {
		while (size() > 0 && get(0).timeMillis < System.currentTimeMillis() - 1000)
			remove(0);
		append(new Sample(input, System.currentTimeMillis()));
		float max = get(size() - 1).value, last = max;
		int grade = 0, slope = 0;
		// Walking from newest to oldest, slope counts steps where the older sample is lower and
		// grade counts the rest, equal values included.
		for (int i = this.size() - 2; i >= 0; --i) {
			float pre = get(i).value;
			if (pre > max)
				max = pre;
			if (pre < last)
				++slope;
			else ++grade;
			last = pre;
		}
		// E.g. 10, 20, 10, 20, 10 (oldest first) gives two of each, so 20 is returned instead of
		// 10.
		if (slope <= 1 || grade <= 1)
			max = input;
		return max;
	}
}
