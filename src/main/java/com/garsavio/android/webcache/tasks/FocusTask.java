/*
 * Requests focus for a web view as a UI-thread task, calling signalDone only after requestFocus
 * returns.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

class FocusTask extends UiThreadTask implements Runnable{
	protected FocusTask(WebView aView){
		view = aView;
	}
	WebView view;
	
	public void run(){
		view.requestFocus();
		signalDone();
	}
	
}
