package com.garsavio.rpc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import redstone.xmlrpc.XmlRpcSerializer;

/**
 * XML-RPC fault responses carrying the id of the call they answer.
 */
public class RpcFaults
{
	public static String createFault(int messageId, int faultCode, String faultString) throws IOException
	{
		Map<String, Object> fault = new LinkedHashMap<String, Object>();
		fault.put("faultCode", faultCode);
		fault.put("faultString", faultString == null ? "" : faultString);

		StringWriter writer = new StringWriter();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><id>" + messageId + "</id><fault>");
		new XmlRpcSerializer().serialize(fault, writer);
		writer.write("</fault>" + RpcConstants.METHOD_RESPONSE_END);
		return writer.toString();
	}
}
