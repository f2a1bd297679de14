package com.garsavio.rpc;

/**
 * RPC response container
 */
public class RpcMethodResponse extends RpcMessage
{

	public RpcMethodResponse()
	{
		super();
	}

	/**
	 * Creates a method response without result
	 * 
	 * @return empty method response
	 */
	public static RpcMethodResponse create()
	{
		RpcMethodResponse r = new RpcMethodResponse();
		return r;
	}

	/**
	 * Creates a response with specific result
	 * 
	 * @param result
	 *            the value added as the only parameter
	 * @return method response holding the result
	 */
	public static RpcMethodResponse ofResult(Object result)
	{
		RpcMethodResponse r = new RpcMethodResponse();
		// A null result is kept and serialized as nil.
		r.params.add(result);
		return r;
	}

	public String getName()
	{
		return "MethodResponce";
	}

	@Override
	public String getOpenTag()
	{
		// The id precedes the params, so the response carries the id of the call it answers.
		return "<methodResponse><id>" + this.messageId + "</id>";
	}

	@Override
	public String getCloseTag()
	{
		return "</methodResponse>";
	}
}
