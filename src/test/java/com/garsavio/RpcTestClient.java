package com.garsavio;

import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test tool's side of a connection: sends methodCall documents and splits what comes back into
 * method responses and event lines.
 */
public class RpcTestClient implements AutoCloseable
{
	private final Socket socket;
	private final BlockingQueue<String> responses = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final Runnable pump;
	private int nextId = 1;

	/**
	 * @param pump run while waiting (a Robolectric test idles its main looper there, so work the
	 *            agent posts to the UI thread gets done)
	 */
	public static RpcTestClient connect(int port, Runnable pump) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			try
			{
				return new RpcTestClient(new Socket(InetAddress.getLoopbackAddress(), port), pump);
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				pump.run();
				Thread.sleep(20);
			}
		}
	}

	private RpcTestClient(Socket socket, Runnable pump)
	{
		this.socket = socket;
		this.pump = pump;
		Thread reader = new Thread(this::read, "RpcTestClient");
		reader.setDaemon(true);
		reader.start();
	}

	private void read()
	{
		try
		{
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder buffer = new StringBuilder();
			int c;
			while ((c = in.read()) != -1)
			{
				buffer.append((char) c);
				String s = buffer.toString();
				if (s.endsWith("</methodResponse>"))
				{
					responses.add(s.trim());
					buffer.setLength(0);
				}
				else if (c == '\n')
				{
					if (!s.trim().isEmpty())
						events.add(s.trim());
					buffer.setLength(0);
				}
			}
		}
		catch (IOException e)
		{
			// connection closed
		}
	}

	public void send(String methodName, Object... params) throws IOException
	{
		RpcMethodCall call = new RpcMethodCall(methodName);
		call.messageId = nextId++;
		call.params.addAll(Arrays.asList(params));
		OutputStream out = socket.getOutputStream();
		out.write(call.serialize().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The raw reply document. */
	public String callRaw(String methodName, Object... params) throws Exception
	{
		send(methodName, params);
		return await(responses, "reply to " + methodName);
	}

	/** The reply's result value. */
	public Object call(String methodName, Object... params) throws Exception
	{
		RpcMethodResponse response = (RpcMethodResponse) RpcMessage.parse(
				new ByteArrayInputStream(callRaw(methodName, params).getBytes(StandardCharsets.UTF_8)));
		return response.params.isEmpty() ? null : response.params.get(0);
	}

	public String nextEvent() throws Exception
	{
		return await(events, "event line");
	}

	private String await(BlockingQueue<String> queue, String what) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			String s = queue.poll(10, TimeUnit.MILLISECONDS);
			if (s != null)
				return s;
			pump.run();
		}
		throw new AssertionError("no " + what);
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
