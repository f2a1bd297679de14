/*
 * Sleeps on its own thread until touches stop for timeoutMillis, then calls the owner's onTimeout.
 */
package com.garsavio.util;

public class WatchdogTask extends WaitableRunnable {
	
	long lastActivity;
	int timeoutMillis;
	final WatchdogTimer owner;
	
	public WatchdogTask(WatchdogTimer owner, int timeoutMillis) {
		super();
		this.owner = owner;
		this.timeoutMillis = timeoutMillis;
		touch();
	}
	
	public final void touch() {
		// Indicate that watchdog should still be alive
		lastActivity = System.currentTimeMillis();
	}

	public void run() {
		// E.g. timeout 1000, touched at 600 ms: it wakes at 1000, sees 400 elapsed, sleeps 600
		// more and times out at 1600.
		while (System.currentTimeMillis() - lastActivity < timeoutMillis) {
			long sleepFor = timeoutMillis - 
								(System.currentTimeMillis() - lastActivity);
			
			if (sleepFor > 0) {
				ThreadUtils.sleepQuietly(sleepFor);
			}
		}

		try {
			owner.onTimeout();
		} finally {
			markFinished();
		}
	}

}
