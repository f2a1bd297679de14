package com.garsavio.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcSerializer;

/**
 * Abstract RPC request/response
 */
public abstract class RpcMessage
{

	public ArrayList params = null;
	public int messageId = 0;

	// create a empty RPC
	public RpcMessage()
	{
		// params is never null after construction, so parsers and factories add to it directly.
		params = new ArrayList();
		messageId = 0;
	}

	/**
	 * Parse RPC from a XML stream
	 * 
	 * @param inputStream
	 *            XML stream data
	 * @return Request/Response instance
	 * @throws IOException
	 *             Parsing fails
	 */
	public static RpcMessage parse(InputStream inputStream) throws IOException
	{
		try
		{
			RpcMessageParser parser = new RpcMessageParser();
			parser.parse(inputStream);
			// Null when the stream holds no methodCall or methodResponse element.
			return parser.message;
		}
		catch (XmlRpcException e)
		{
			// Only the message is kept; the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}

	// write the parameter into the string
	private void writeParam(Object param, XmlRpcSerializer serializer,
			StringWriter writer) throws IOException

	{
		writer.write("<param>");
		// A null parameter is written with the nil extension, so its position in the list is kept.
		if (param != null)
		{
			serializer.serialize(param, writer);
		}
		else
		{
			// nil extension
			writer.write("<value><nil /></value>");
		}
		writer.write("</param>");
	}

	// build the preamble
	private String header()
	{
		// The declaration states UTF-8, so the result must be sent in that encoding.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + getOpenTag()
				+ "<params>";
	}

	// build the end of document
	private String footer()
	{
		return "</params>" + getCloseTag();
	}

	// return the open tag for the specific document type
	protected abstract String getOpenTag();

	// return the close tag for the specific document type
	protected abstract String getCloseTag();

	// serialize the complete document into string
	public String serialize() throws IOException
	{
		try
		{
			StringWriter writer = new StringWriter();
			XmlRpcSerializer serializer = new XmlRpcSerializer();

			writer.write(header());

			// Parameters are written in list order, which is the positional order the receiver
			// sees.
			for (Object o : params)
			{
				writeParam(o, serializer, writer);
			}

			writer.write(footer());

			return writer.toString();

		}
		catch (XmlRpcException e)
		{
			throw new IOException(e.getMessage());
		}
	}

}
