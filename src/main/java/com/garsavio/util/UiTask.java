package com.garsavio.util;

import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Work for a view's UI thread. post queues it; postWait queues it (or runs it inline on the UI
 * thread) and waits, up to the task's timeout, until it calls complete.
 */
public abstract class UiTask implements Runnable
{
	private final CountDownLatch done = new CountDownLatch(1);
	private long timeout = 10000L;

	public void setTimeout(long millis)
	{
		this.timeout = millis;
	}

	protected void complete()
	{
		done.countDown();
	}

	protected void finish()
	{
		complete();
	}

	public boolean isComplete()
	{
		return done.getCount() == 0;
	}

	public static boolean post(View view, UiTask task)
	{
		return view.post(task);
	}

	/**
	 * @return true when the task completed in time
	 */
	public static boolean postWait(View view, UiTask task)
	{
		if (ThreadUtil.isUiThread())
		{
			task.run();
			return task.isComplete();
		}
		if (!view.post(task))
			return false;
		try
		{
			return task.done.await(task.timeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
