/*
 * Reads the web view's current URL on its thread; getUrl returns null before run and the view's
 * value after it.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

class UrlTask extends UiThreadTask implements Runnable{
	WebView view;
	String url = null;
	
	public UrlTask(WebView aView){
		view = aView;
	}	
	
	public String getUrl(){
		return url;
	}
	
	public void run(){
		url = view.getUrl();
		signalDone();
	}
			
}
