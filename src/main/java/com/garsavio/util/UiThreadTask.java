package com.garsavio.util;

import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Runnable for a view's UI thread that calls signalDone when finished; invokeAndWait runs it
 * there (inline when already on it) and blocks until then.
 */
public abstract class UiThreadTask implements Runnable
{
	private static final long TIMEOUT_MS = 10000L;
	private final CountDownLatch done = new CountDownLatch(1);

	protected void signalDone()
	{
		done.countDown();
	}

	public static boolean invokeAndWait(View view, UiThreadTask task)
	{
		if (ThreadUtil.canRunDirectly())
		{
			task.run();
			return true;
		}
		if (!view.post(task))
			return false;
		try
		{
			return task.done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
