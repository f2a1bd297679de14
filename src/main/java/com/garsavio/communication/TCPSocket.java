package com.garsavio.communication;

import com.garsavio.core.ClientSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * ClientSocket over a connected TCP socket.
 */
public class TCPSocket implements ClientSocket
{
	private final Socket socket;

	public TCPSocket(Socket socket)
	{
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
