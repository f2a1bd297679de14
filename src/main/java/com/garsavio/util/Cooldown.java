package com.garsavio.util;

/**
 * A quiet period: restart begins it, waitRemaining blocks until it has passed.
 */
public class Cooldown
{
	private final long duration;
	private volatile long start = 0;

	public Cooldown(long duration)
	{
		this.duration = duration;
	}

	public void restart()
	{
		start = System.currentTimeMillis();
	}

	public void waitRemaining()
	{
		long remaining = start + duration - System.currentTimeMillis();
		if (remaining > 0)
			ThreadUtils.sleepQuietly(remaining);
	}
}
