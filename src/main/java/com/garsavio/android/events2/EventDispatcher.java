/*
 * Holds one process-wide listener list in a static field and passes each fired event type and
 * argument to every listener, in registration order, on the calling thread.
 */
package com.garsavio.android.events2;

import java.util.ArrayList;
import java.util.Iterator;

public class EventDispatcher
{
	static ArrayList listeners = new ArrayList();
	
	public static final int EVENT_VIEWS_REFRESHED = 0;
	public static final int EVENT_VIEWS_CHANGED = 1;
	
	public static void addListener(EventListener listener)
	{
		// Registering the same listener twice is ignored.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public static void fire(int type,Object argument)
	{
		Iterator iter = listeners.iterator();
		
		while (iter.hasNext())
		{
			EventListener l = (EventListener)iter.next();
			l.onEvent(type, argument);
		}
	}
	
	
	public static void clearListeners()
	{
		listeners.clear();
	}
}
