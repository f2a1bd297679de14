/*
 * A linked list that keeps at most maxSize items when filled through addBounded, dropping the
 * oldest items from the head first.
 */
package com.garsavio.android.helpers;

import java.util.LinkedList;

public class BoundedList extends LinkedList {

	private int maxSize;

	public BoundedList(int size) {
		this.maxSize = size;
	}

	public boolean addBounded(Object o) {
		super.add(o);
		while (size() > maxSize) {
			super.remove();
		}
		return true;
	}
	
}
