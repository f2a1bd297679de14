/*
 * Scrolls a web view on its thread, either to a position or by an offset.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.UiThreadTask;

/**
 * Helper task to execute scrolling on UI thread. 
 */
class ScrollTask extends UiThreadTask implements Runnable {
    protected ScrollTask(WebView view, int x, int y, boolean aAbsolute){
    	this.view = view;
    	scrollX = x;
    	scrollY = y;
    	absolute = aAbsolute;
    }
    
    WebView view;
    int scrollX;
    int scrollY;
    boolean absolute;
    
    public void run() {
    	// From scroll (0,100), x=10 and y=20 end at (10,20) when absolute and at (10,120)
    	// otherwise.
    	if (absolute)
    		view.scrollTo(scrollX, scrollY);
    	else
    		view.scrollBy(scrollX, scrollY);    
    	signalDone();
    }
}
