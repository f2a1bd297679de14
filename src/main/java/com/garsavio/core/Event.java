package com.garsavio.core;

import java.util.Properties;

/**
 * Something that happened and is queued for the connected clients.
 */
public interface Event
{
	Properties getProperties();
}
