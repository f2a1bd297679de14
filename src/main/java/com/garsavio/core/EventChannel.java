package com.garsavio.core;

import java.net.Socket;
import java.util.UUID;

/**
 * Pushes queued events to every registered connection.
 */
public interface EventChannel
{
	void RegisterNewConnection(Socket socket, UUID uuid);

	void RemoveRegisteredConnection(UUID uuid);

	void Start();

	void Stop();
}
