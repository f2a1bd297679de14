/*
 * An event that carries no data beyond its type and signals that the registered apps changed.
 * Building it logs the event, and serialize writes only the EventType key through an EventWriter
 * pattern.
 */
package com.garsavio.device.service.event;

import com.garsavio.core.Event;
import com.garsavio.core.Message;
import com.garsavio.communication.EventWriter;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.util.Properties;

public class RegisteredAppsChangedEvent implements Message, Event
{
	Properties properties = new Properties();

	public RegisteredAppsChangedEvent()
	{
		properties.put("EventType", "RegisteredAppsChanged");

		ErrorLog.log("EV: RegisteredAppsChanged.", 4);
	}

	@Override
	public String serialize(EventWriter eventWriter) throws IOException
	{
		// The pattern and the map both use the literal key EventType, so the two strings must stay
		// the same.
		return eventWriter.CreatePattern("RegisteredAppsChanged", "EventType").Apply(properties);
	}

	@Override
	public Properties getProperties()
	{
		return properties;
	}

}
