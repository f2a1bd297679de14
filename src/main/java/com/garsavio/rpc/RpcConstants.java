/*
 * End tags of serialized calls and responses, and the UTF-8 charset name.
 */
package com.garsavio.rpc;

public class RpcConstants
{
	public static final String METHOD_CALL_END = "</methodCall>";
	public static final String METHOD_RESPONSE_END = "</methodResponse>";
	public static final String ENCODING_UTF8 = "UTF-8";
}
