/*
 * Reads the web view's current scroll offsets into public fields, which stay 0 until run has
 * executed, then signals completion.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

public class ScrollPositionTask extends UiThreadTask implements Runnable {
	public ScrollPositionTask(WebView v){
		view = v;
	}
	
	public int scrollX;
	public int scrollY;
	
	WebView view;

	public void run() {
		scrollX = view.getScrollX();
		scrollY = view.getScrollY();
		signalDone();
	}
}
