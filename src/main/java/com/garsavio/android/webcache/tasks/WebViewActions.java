/*
 * Static entry points for web view work. Each builds a task, runs it on the view's thread through
 * UiThreadTask.invokeAndWait, and reads the result from the task afterwards. getViewState skips
 * the hand-off when the current thread may run it directly.
 */
package com.garsavio.android.webcache.tasks;

import android.webkit.WebView;

import com.garsavio.util.ThreadUtil;
import com.garsavio.util.UiThreadTask;

public class WebViewActions {
	
	public static void scrollBy(WebView view, int x, int y){
		UiThreadTask.invokeAndWait(view, new ScrollTask(view, x, y, false));
	}
	
	public static void reportInBackground(Reporter reporter, int scrollY, int delay){		
		// scrollY becomes the task's first int, used for the highlight script, and delay its
		// second, used as the pause; the daemon flag keeps this thread from holding the process
		// open.
		Thread t = new Thread(new ReportTask(reporter, scrollY, delay));
		t.setDaemon(true);
		t.start();	
	}
	
	public static void scrollTo(WebView view, int newX, int newY){
		ScrollTask task = new ScrollTask(view, newX, newY, true); 
		UiThreadTask.invokeAndWait(view, task);
	}	
	
	public static int getProgress(WebView view){
		ProgressTask task = new ProgressTask(view);
		UiThreadTask.invokeAndWait(view, task);
		return task.getProgress();
	}
	
	public static ViewState getViewState(WebView view){
		
		if (ThreadUtil.canRunDirectly())
			return ViewStateTask.fetchViewState(view);
		else{
			// read the state on the view's thread and wait for the result
			ViewStateTask task = new ViewStateTask(view);
			UiThreadTask.invokeAndWait(view, task);		
			return task.getViewState();
		}	
			
	}

	public static String getUrl(WebView view) {
		UrlTask task = new UrlTask(view);
		UiThreadTask.invokeAndWait(view, task);		
		return task.getUrl();
	}
	
	public static void requestFocus(WebView view){
		UiThreadTask.invokeAndWait(view, new FocusTask(view));
	}
}
