/*
 * Stand-in for redstone.xmlrpc.XmlRpcException of the Redstone XML-RPC library (not served by Maven
 * Central): the unchecked error its parser and serializer raise.
 */
package redstone.xmlrpc;

public class XmlRpcException extends RuntimeException
{
	public XmlRpcException(String message)
	{
		super(message);
	}

	public XmlRpcException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
