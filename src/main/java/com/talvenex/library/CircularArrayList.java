package com.talvenex.library;

import java.util.ArrayList;

/**
 * A list of at most capacity entries; append drops the oldest entry to make room.
 */
public class CircularArrayList<E> extends ArrayList<E> {
	private final int capacity;

	public CircularArrayList(int capacity) {
		super(capacity);
		this.capacity = capacity;
	}

	public void append(E entry) {
		if (size() >= capacity)
			remove(0);
		add(entry);
	}
}
