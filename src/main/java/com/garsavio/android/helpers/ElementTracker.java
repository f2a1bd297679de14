package com.garsavio.android.helpers;

import com.garsavio.android.UiElement;

// this class keeps track of the current element and the last elements set before it

public class ElementTracker {

	public static UiElement getRecentElement() {
		HistoryEntry he = previousEntry();

		// If the element before the current one was replaced less than 500 ms ago, that element is
		// returned instead. For example, A set at 0 and B at 1000 gives A at 1300 and B at 1600.
		if (he != null && System.currentTimeMillis() - he.timestamp < recentWindowMs) {
			return he.element;
		}

		return getCurrentElement();
	}

	protected static HistoryEntry previousEntry() {
		// the entry before the most recent one, if there is one
		if (history.size() < 2) {
			return null;
		}
		// Its timestamp records when it stopped being current.
		return (HistoryEntry) history.get(history.size() - 2);
	}

	public static UiElement getCurrentElement() {
		return currentElement;
	}

	protected static long recentWindowMs = 500;
	static UiElement currentElement;
	static BoundedList history = new BoundedList(3);

	public static synchronized void setCurrentElement(UiElement newElement) {
		currentElement = newElement;
		if (!history.isEmpty()) {
			((HistoryEntry) history.getLast()).timestamp = System.currentTimeMillis();
		}
		// History keeps at most three entries, dropping the oldest.
		history.addBounded(new HistoryEntry(newElement));
	}
}
