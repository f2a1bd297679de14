package com.garsavio.communication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the datagrams the owner receives, one after the other, as one stream. A failed receive ends
 * the stream.
 */
public class UDPSocket$UDPInputStream extends InputStream
{
	final UDPSocket owner;
	UDPSocket socket;
	byte[] buffer = null;
	int position = 0;

	public UDPSocket$UDPInputStream(UDPSocket owner, UDPSocket socket)
	{
		this.owner = owner;
		this.socket = socket;
	}

	private boolean fill()
	{
		if (buffer != null && position < buffer.length)
			return true;
		buffer = socket.RecievePacket();
		position = 0;
		return buffer != null;
	}

	@Override
	public int read() throws IOException
	{
		if (!fill())
			return -1;
		return buffer[position++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, buffer.length - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}
}
