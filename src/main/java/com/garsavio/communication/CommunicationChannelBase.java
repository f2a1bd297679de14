package com.garsavio.communication;

import com.garsavio.core.ClientSocket;
import com.garsavio.core.EventChannel;
import com.garsavio.util.ErrorLog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * TCP RPC server: every accepted connection gets a dispatch thread for its calls and is registered
 * with the event channel, which pushes queued events to it as lines.
 */
public abstract class CommunicationChannelBase
{
	private EventChannel eventChannel;
	private final List<MessageDispatchThread> dispatchers = new ArrayList<MessageDispatchThread>();
	private final int port;
	private final ListenThread listener;

	public CommunicationChannelBase(int port)
	{
		this.port = port;
		this.listener = new ListenThread(port)
		{
			@Override
			public void OnAccept(Socket socket)
			{
				CommunicationChannelBase.this.OnAccept(socket);
			}

			@Override
			public void OnCloseWorker()
			{
				CommunicationChannelBase.this.OnCloseWorker();
			}

			@Override
			public void OnHandleUnexpectedShutdown()
			{
				CommunicationChannelBase.this.OnHandleUnexpectedShutdown();
			}
		};
	}

	public int getPort()
	{
		return port;
	}

	public boolean isListening()
	{
		return listener.isRunning();
	}

	public void StopAsync()
	{
		listener.StopAsync();
	}

	protected abstract MessageDispatchThread CreateMessageDispachtThread(ClientSocket client, UUID uuid);

	protected abstract EventChannel CreateEventQueueThread();

	public void StartAsync()
	{
		eventChannel = CreateEventQueueThread();
		eventChannel.Start();
		listener.StartAsync();
	}

	protected void OnAccept(Socket socket)
	{
		final UUID uuid = UUID.randomUUID();
		final MessageDispatchThread dispatcher = CreateMessageDispachtThread(new TCPSocket(socket), uuid);
		eventChannel.RegisterNewConnection(socket, uuid);
		dispatcher.setOnClosedListener(() -> {
			eventChannel.RemoveRegisteredConnection(uuid);
			synchronized (dispatchers)
			{
				dispatchers.remove(dispatcher);
			}
		});
		synchronized (dispatchers)
		{
			dispatchers.add(dispatcher);
		}
		ErrorLog.log("Connection " + uuid + " accepted.", 1);
		dispatcher.start();
	}

	protected void OnCloseWorker()
	{
		List<MessageDispatchThread> open;
		synchronized (dispatchers)
		{
			open = new ArrayList<MessageDispatchThread>(dispatchers);
		}
		for (MessageDispatchThread d : open)
			d.Stop();
		if (eventChannel != null)
			eventChannel.Stop();
	}

	protected void OnHandleUnexpectedShutdown()
	{
		ErrorLog.log("Listener on port " + port + " ended unexpectedly.", 1);
		OnCloseWorker();
	}
}
