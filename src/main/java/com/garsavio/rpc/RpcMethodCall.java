package com.garsavio.rpc;

import java.util.List;
import java.util.Properties;

/**
 * RPC request container
 */
public class RpcMethodCall extends RpcMessage
{
	public String methodName;

	public RpcMethodCall(String methodName)
	{
		super();
		this.methodName = methodName;
	}

	/**
	 * Creates a new RPC method call from the given properties
	 * 
	 * @param properties
	 *            source of the method name and the parameter values
	 * @param methodProperty
	 *            key of the property holding the method name
	 * @param neededProperties
	 *            keys of the parameters, missing ones are added as null
	 * @return the created method call
	 */
	public static RpcMethodCall fromProperties(Properties properties,
			String methodProperty, List neededProperties)
	{
		// A missing method property yields a null name, which getOpenTag writes as the text
		// "null".
		String methodName = (String) properties.get(methodProperty);
		RpcMethodCall call = new RpcMethodCall(methodName);

		// An element that is not a String throws ClassCastException during iteration.
		for (String propName : (List<String>) neededProperties)
		{
			if (properties.containsKey(propName))
			{
				call.params.add(properties.get(propName));
			}
			else
			{
				// A missing key still takes a slot so later parameters keep their positions;
				// serialize writes it as nil.
				call.params.add(null);
			}
		}

		return call;
	}

	/**
	 * Creates a method call without a method name
	 * 
	 * @return empty method call template
	 */
	public static RpcMethodCall create()
	{
		return new RpcMethodCall("");
	}

	public void setMethodName(String name)
	{
		this.methodName = name;
	}

	public String getMethodName()
	{
		return this.methodName;
	}

	@Override
	public String getOpenTag()
	{
		// The id and name are inserted as is, so the name must not contain XML markup characters
		// such as < or &.
		return "<methodCall><id>" + this.messageId + "</id><methodName>"
				+ this.methodName + "</methodName>";
	}

	@Override
	public String getCloseTag()
	{
		return "</methodCall>";
	}

}
