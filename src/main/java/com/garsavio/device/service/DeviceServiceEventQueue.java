package com.garsavio.device.service;

import com.garsavio.communication.EventQueueThreadBase;
import com.garsavio.core.MessageQueue;

/**
 * Sends the device service's events (EventList) to every connected app.
 */
public class DeviceServiceEventQueue extends EventQueueThreadBase
{
	public DeviceServiceEventQueue(String name)
	{
		super(name);
		setDaemon(true);
	}

	@Override
	protected MessageQueue GetQueue()
	{
		return EventList.getInstance();
	}
}
