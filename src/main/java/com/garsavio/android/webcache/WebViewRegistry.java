/*
 * Keeps one WebViewWrapper per WebView, keyed by System.identityHashCode, while web testing is
 * enabled. register defers creation to a posted RegisterTask, so get returns null until that task
 * has run.
 */
package com.garsavio.android.webcache;

import android.webkit.WebView;

import com.garsavio.android.helpers.InstrumentationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebViewRegistry {
	static Map registry = new HashMap();
	static final Object lock = new Object();
	
	public static boolean isEnabled(){
		return InstrumentationSettings.isEnableWebTesting();
	}
	
	public static void releaseAll(){
		List<WebViewWrapper> targets;
		synchronized (lock) {
			// Values are copied under the lock, so refreshPageSource runs on each wrapper without
			// holding it.
			targets = new ArrayList<WebViewWrapper>(registry.values());
		}
		for (Iterator iterator = targets.iterator(); iterator.hasNext();) {			
				WebViewWrapper wrapper = (WebViewWrapper) iterator.next();
				wrapper.refreshPageSource();
		}
	}
	
	/**
	 * Until the posted task runs, the key is still missing, so repeated calls can post more tasks;
	 * each later put replaces the earlier wrapper.
	 */
	public static void register(WebView view){
		if (!isEnabled())
			return;
		
		// we have already registered this view
		if (registry.containsKey(System.identityHashCode(view)))
			return;

		// the wrapper is created later on the view's own thread
		view.post(new RegisterTask(view));		
	}
	
	public static WebViewWrapper get(WebView view){
		WebViewWrapper result = null;
		synchronized(lock){
			if (registry.containsKey(System.identityHashCode(view))){
				result = (WebViewWrapper) registry.get(System.identityHashCode(view));
			}
		}
		return result;
	}
	
	public static void clear(){
		synchronized (lock) {
			registry.clear();
		}
	}
}
