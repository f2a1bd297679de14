package com.garsavio.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls onTick once, timeout ms after Start; onTick may call Start again to keep ticking.
 */
public abstract class TickTimer
{
	private static final Timer timer = new Timer("TickTimer", true);
	private final long timeout;
	private TimerTask pending;

	public TickTimer(long timeout)
	{
		this.timeout = timeout;
	}

	public abstract void onTick();

	public synchronized void Start()
	{
		if (pending != null)
			pending.cancel();
		pending = new TimerTask()
		{
			@Override
			public void run()
			{
				onTick();
			}
		};
		timer.schedule(pending, timeout);
	}

	public synchronized void Stop()
	{
		if (pending != null)
			pending.cancel();
		pending = null;
	}
}
