package com.garsavio.core;

import com.garsavio.communication.EventWriter;

import java.io.IOException;

/**
 * An event that can be written as one line by an EventWriter.
 */
public interface Message
{
	String serialize(EventWriter writer) throws IOException;
}
