/*
 * Builds an RpcMessage while XmlRpcParser walks the XML: a methodCall or methodResponse start tag
 * creates the message, an id or methodName tag sets a flag so the next characters callback stores
 * that text, and each value the base parser completes is appended to params. Every callback is
 * forwarded to the base parser. Callers read the result from message after parsing.
 */
package com.garsavio.rpc;

import com.garsavio.util.ErrorLog;

import org.xml.sax.Attributes;

import redstone.xmlrpc.XmlRpcParser;

/**
 * Enhancement of the XML-RPC parser in order parse method name and id from RPC
 * method call
 */
public class RpcMessageParser extends XmlRpcParser
{

	private static final String TAG_METHOD_RESPONSE = "methodResponse";
	private static final String TAG_METHOD_NAME = "methodName";
	private static final String TAG_ID = "id";
	private static final String TAG_METHOD_CALL = "methodCall";

	private boolean readingId = false;

	private boolean readingMethodName = false;

	public RpcMessage message = null;

	/**
	 * allows access to parser data
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (readingMethodName)
		{
			if (message != null && message instanceof RpcMethodCall)
			{
				String methodName = String.valueOf(ch, start, length);
				((RpcMethodCall) message).setMethodName(methodName);
			}
			else
			{
				ErrorLog.logError("Failed to parse methodname because currently no method is parsed or the call is not of type RpcMethodCall");
			}

			// Flags clear after the first text callback, so only that chunk of the name or id is
			// kept.
			readingMethodName = false;

		}
		else if (readingId)
		{

			if (message != null)
			{
				// Text that is not a plain integer makes parseInt throw a NumberFormatException
				// out of this callback.
				message.messageId = Integer.parseInt(String.valueOf(ch, start,
						length));
			}
			else
			{
				ErrorLog.logError("Failed to parse method call id because currently no method is getting parsed");
			}

			readingId = false;
		}

		super.characters(ch, start, length);

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		super.endElement(namespaceURI, localName, qName);
	}

	@Override
	protected void handleParsedValue(Object value)
	{
		// Values parsed before a call or response tag opens are dropped.
		if (this.message != null)
			message.params.add(value);
	}

	/**
	 * intercept parser start and track the method call, response, id and method name tags
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes)
	{
		if (localName.equalsIgnoreCase(TAG_METHOD_CALL))
		{
			message = new RpcMethodCall("");
		}

		if (localName.equalsIgnoreCase(TAG_ID))
		{
			readingId = true;
		}

		if (localName.equalsIgnoreCase(TAG_METHOD_NAME))
		{
			readingMethodName = true;
		}

		if (localName.equalsIgnoreCase(TAG_METHOD_RESPONSE))
		{
			message = new RpcMethodResponse();
		}

		super.startElement(uri, localName, qName, attributes);

	}

}
