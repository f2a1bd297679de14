/*
 * Calls the subclass's onTimeout on a daemon thread once resetTimeout has gone uncalled for the
 * timeout. Each reset extends a running watchdog, or starts a new one if none exists or the last
 * one finished.
 */
package com.garsavio.util;

public abstract class WatchdogTimer {

	WatchdogTask watchdog;
	int timeoutMillis;
	
	public WatchdogTimer(int timeout) {
		timeoutMillis = timeout;
	}

	public abstract void onTimeout();

	private void startWatchdog() {
		watchdog = new WatchdogTask(this, timeoutMillis);
		Thread worker = new Thread(watchdog);
		worker.setDaemon(true);
		worker.start();
	}

	public void resetTimeout() {
		if (watchdog == null || watchdog.finished) {
			// Start new watchdog
			startWatchdog();
		} else {
			// Touch current watchdog
			watchdog.touch();
		}
	}
}
