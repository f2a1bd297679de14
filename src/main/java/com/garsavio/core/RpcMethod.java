package com.garsavio.core;

import java.util.ArrayList;

/**
 * A handler the MessageDispatcher calls by its name (matched ignoring case).
 */
public interface RpcMethod
{
	Object Call(ArrayList<Object> parameters) throws Exception;

	String GetName();

	boolean IsOneWay();
}
