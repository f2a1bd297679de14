/*
 * Pairs a UiElement with a millisecond timestamp. The timestamp stays 0 until ElementTracker
 * stamps it when the next element is set.
 */
package com.garsavio.android.helpers;

import com.garsavio.android.UiElement;

public class HistoryEntry {
	public long timestamp;
	public UiElement element;
	
	public HistoryEntry(UiElement e) {
		element = e;
	}
	
}
