/*
 * Keeps the most recent TextEntry records, oldest first, up to a fixed count, and looks them up by
 * node id with linear scans from the head. Elements are cast to TextEntry, so storing anything
 * else makes the lookups throw.
 */
package com.garsavio.android.events2;

import java.util.LinkedList;

public class BoundedList extends LinkedList
{
	private int capacity;
	
	public BoundedList(int capacityU) 
	{
		super();
		capacity = capacityU;
	}
	
	final void updateText(int id, String text)
	{
		for (int i = 0; i < this.size(); ++i)
		{
			TextEntry entry = (TextEntry)this.get(i);
			
			if (entry.nodeId == id)
			{
				entry.text = text;
			}
		}
	}
	
	public boolean addEntry(TextEntry entry)
	{
		super.add(entry);
		
		// LinkedList.remove() drops the head, so with capacity 20 the 21st entry evicts the oldest
		// one.
		while (size() > capacity)
			super.remove();
	
		return true;
	}

	public boolean containsId(int id)
	{
		for (int i = 0; i < this.size(); ++i)
		{
			TextEntry entry = (TextEntry)this.get(i);
			
			if (entry.nodeId == id)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public String getText(int id)
	{
		for (int i = 0; i < this.size(); ++i)
		{
			TextEntry entry = (TextEntry)this.get(i);
			
			if (entry.nodeId == id)
			{
				return entry.text;
			}
		}
		
		return null;
	}
	
	/* untyped variant of addEntry */
	public boolean addEntryObject(Object entry)
	{
		return addEntry((TextEntry)entry);
	}

}
