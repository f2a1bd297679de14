package com.garsavio.util;

/**
 * Argument arrays for reflective calls: null means no arguments.
 */
public class ArgumentUtil
{
	public static Object[] toArgumentArray(Object arg)
	{
		return arg == null ? new Object[0] : new Object[] { arg };
	}
}
