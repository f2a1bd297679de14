/*
 * Runs on a background thread: reports the highlight script built from its first int, pauses for
 * the second int via ThreadUtil.sleep, then reports the script that removes all highlights.
 */
package com.garsavio.android.webcache.tasks;

import com.garsavio.android.webcache.WebScripts;
import com.garsavio.util.ThreadUtil;

class ReportTask implements Runnable {
	Reporter reporter;
	int scrollX = 0;
	int scrollY = 0;
	
	
	public ReportTask(Reporter aReporter, int aScrollX, int aScrollY){
		reporter = aReporter;
		scrollX = aScrollX;
		scrollY = aScrollY;
	}
	
	public void run(){
		reporter.report(WebScripts.highlightElement(scrollX));
		ThreadUtil.sleep(scrollY);		
		reporter.report(WebScripts.unhighlightAll());		
	}
}
