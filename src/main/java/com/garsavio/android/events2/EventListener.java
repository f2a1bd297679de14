package com.garsavio.android.events2;

/**
 * Told of EventDispatcher events (views refreshed, views changed).
 */
public interface EventListener
{
	void onEvent(int type, Object argument);
}
