/*
 * Keeps one process-wide package name set by callers and reports whether a given name matches it;
 * while unset, nothing matches.
 */
package com.garsavio.device;

public class ActivePackageHolder
{
	static String activePackage;
	
	public static void setActivePackage(String packageName)
	{
		activePackage = packageName;
	}
	
	public static boolean isActivePackage(String packageName)
	{
		if (activePackage == null)
			return false;
		
		return activePackage.equals(packageName);
	}
	
	public static Object getActivePackage()
	{
		return activePackage;
	}
}
