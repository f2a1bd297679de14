/*
 * Pairs an element id with the last text seen for that field.
 */
package com.garsavio.android.events2;

public class TextEntry
{
	public TextEntry(int id,String string)
	{
		nodeId = id;
		text = string;
	}
	
	public int nodeId;
	public String text;
}
