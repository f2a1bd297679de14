package com.garsavio.android;

import com.garsavio.core.Event;
import com.garsavio.core.MessageQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recorded user actions, waiting for the event thread to send them to the connected test tool.
 */
public class Recorder implements MessageQueue
{
	private final List events = Collections.synchronizedList(new ArrayList());

	public void record(Event event)
	{
		if (event != null)
			events.add(event);
	}

	public void send(Event event)
	{
		record(event);
	}

	@Override
	public void enqueue(Event event)
	{
		record(event);
	}

	@Override
	public List getEvents()
	{
		return events;
	}
}
