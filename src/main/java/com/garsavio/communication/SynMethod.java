package com.garsavio.communication;

import com.garsavio.core.RpcMethod;

import java.util.ArrayList;

/**
 * Handshake registered on every dispatcher: a client sends "Syn" to learn that the agent answers.
 * The reply echoes the first argument, or true when there is none.
 */
public class SynMethod extends ValidateableMethod implements RpcMethod
{
	@Override
	public Object Call(ArrayList<Object> parameters)
	{
		return parameters.isEmpty() ? Boolean.TRUE : parameters.get(0);
	}
}
