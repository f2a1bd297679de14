package com.garsavio.util;

import android.os.AsyncTask;

/**
 * Starts an AsyncTask on the thread pool, so long-running ones do not queue behind each other.
 */
public class TaskExecutor
{
	public static void execute(AsyncTask<String, ?, ?> task, String... args)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
}
