package com.garsavio.util;

/**
 * Runs a job on its own daemon thread.
 */
public class TaskRunner
{
	public static Thread run(Runnable job)
	{
		Thread t = new Thread(job, "TaskRunner");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
