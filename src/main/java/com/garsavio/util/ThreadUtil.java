package com.garsavio.util;

import android.os.Looper;

/**
 * Thread checks and sleeps for the agent's code.
 */
public class ThreadUtil
{
	public static boolean isUiThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Work on views may run inline only on the UI thread. */
	public static boolean canRunDirectly()
	{
		return isUiThread();
	}

	public static void sleep(long millis)
	{
		ThreadUtils.sleepQuietly(millis);
	}
}
