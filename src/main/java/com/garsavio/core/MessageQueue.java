package com.garsavio.core;

import java.util.List;

/**
 * Events waiting to be sent; getEvents returns the live list the event thread takes from.
 */
public interface MessageQueue
{
	void enqueue(Event event);

	List getEvents();
}
