package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

/**
 * Task for retrieving the progress of a web view.
 */
class ProgressTask extends UiThreadTask implements Runnable {
	WebView view;
	int progress = 0;

	protected ProgressTask(WebView aView) {
		view = aView;
	}

	public int getProgress() {
		return progress;
	}

	public void run() {
		// Read on the UI thread. progress stays 0 until run executes.
		progress = view.getProgress();		
		// Signal after the write so getProgress returns the fresh value.
		signalDone();
	}
}
