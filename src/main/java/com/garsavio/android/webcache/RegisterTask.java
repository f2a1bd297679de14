/*
 * Runs on the view's thread through View.post, creating the wrapper and storing it under the
 * view's identity hash while holding the registry lock.
 */
package com.garsavio.android.webcache;

import android.webkit.WebView;

class RegisterTask implements Runnable {
	public RegisterTask(WebView aView){
		view = aView;
	}
	
	WebViewWrapper holder = null;	
	WebView view;
	
	@Override
	public void run() {
		synchronized (WebViewRegistry.lock) {
			holder = new WebViewWrapper(view);
			WebViewRegistry.registry.put(System.identityHashCode(view), holder);
		}		
	}			
}
