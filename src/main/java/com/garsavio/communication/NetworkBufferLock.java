package com.garsavio.communication;

/**
 * Shared by event writes and chunked responses, so the two never interleave on a connection.
 */
final class NetworkBufferLock
{
	static final Object LOCK = new Object();

	private NetworkBufferLock()
	{
	}
}
