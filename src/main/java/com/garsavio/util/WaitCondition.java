package com.garsavio.util;

/**
 * Waits, up to its timeout, while needsInjection holds.
 */
public abstract class WaitCondition extends ConditionWaiter
{
	public WaitCondition(long timeout)
	{
		super(timeout);
	}

	protected abstract boolean needsInjection();

	@Override
	protected boolean shouldWait()
	{
		return needsInjection();
	}

	public WaitResult await()
	{
		return waitWhileTimeout();
	}
}
