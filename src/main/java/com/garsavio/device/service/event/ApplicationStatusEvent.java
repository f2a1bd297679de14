/*
 * An event reporting an application's status, held as a Properties map of event type, package
 * name, port and status. The constructor fills the map and logs the event. serialize hands the
 * four keys to an EventWriter pattern and applies it to the map, and the getters read values back.
 */
package com.garsavio.device.service.event;

import com.garsavio.core.Event;
import com.garsavio.core.Message;
import com.garsavio.communication.EventWriter;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.util.Properties;

public class ApplicationStatusEvent implements Message, Event
{
	final static String APPLICATION_STATUS_TYPE = "ApplicationStatus";
	final static String EVENT_TYPE_KEY = "EventType";
	final static String PACKAGE_NAME_KEY = "PackageName";
	final static String PORT_KEY = "Port";
	final static String STATUS_KEY = "Status";

	Properties properties = new Properties();

	public ApplicationStatusEvent(String packageName, int port, String status)
	{
		properties.put(EVENT_TYPE_KEY, APPLICATION_STATUS_TYPE);
		properties.put(PACKAGE_NAME_KEY, packageName);
		// The port is stored as an Integer, and Properties.getProperty returns null for values
		// that are not Strings, so read this key with get.
		properties.put(PORT_KEY, port);
		properties.put(STATUS_KEY, status);

		ErrorLog.log("EV: ApplicationStatus " + packageName + " =" + status, 4);
	}

	@Override
	public String serialize(EventWriter eventWriter) throws IOException
	{
		// The pattern is named ApplicationStarted whatever the status; the status itself travels
		// in the Status field.
		return eventWriter.CreatePattern("ApplicationStarted", EVENT_TYPE_KEY, PACKAGE_NAME_KEY, PORT_KEY, STATUS_KEY).Apply(properties);
	}

	public String getPackageName()
	{
		return properties.getProperty(PACKAGE_NAME_KEY);
	}

	public String getStatus() {
		return properties.getProperty(STATUS_KEY);
	}

	@Override
	public Properties getProperties() {
		return properties;
	}
}
