/*
 * Captures a web view's scale, scroll and size into one ViewState, with each run overwriting the
 * same instance.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

class ViewStateTask extends UiThreadTask implements Runnable{
	WebView view;
	ViewState state = new ViewState();
	
	public ViewStateTask(WebView aView){
		view = aView;
	}	
	
	public static ViewState fetchViewState(WebView view){
		ViewStateTask task = new ViewStateTask(view);
		// Calls run on the calling thread with no hand-off; WebViewActions takes this path when
		// ThreadUtil.canRunDirectly is true.
		task.run();    	
		return task.getViewState();
	}
	
	public ViewState getViewState(){
		return state;
	}
	
	public void run(){
		state.scale = view.getScale();
		state.scrollX = view.getScrollX();
		state.scrollY = view.getScrollY();
		state.width = view.getWidth();
		state.height = view.getHeight();
		signalDone();
	}
}
