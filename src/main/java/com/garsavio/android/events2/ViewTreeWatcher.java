/*
 * Rescans the whole view hierarchy at most once per 500 ms of uptime and tells EventDispatcher
 * listeners about it. Each view is remembered as a key built from its hash code plus a shown bit,
 * so a view that appears or changes visibility counts as new. A scan with nothing new returns
 * early. Otherwise VIEWS_CHANGED fires if a top-level key is unknown, the key list is rebuilt from
 * the full tree, and VIEWS_REFRESHED follows when any view was collected.
 */
package com.garsavio.android.events2;

import android.hooks.AndroidHook;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewTreeWatcher implements ViewWatcher
{	
	List knownViews = new ArrayList();
	long lastScan = 0;
	final long scanInterval = 500;
	
	private void collectViews(View[] views)
	{
		for (int i = 0; i < views.length; ++i)
		{
			knownViews.add(viewKey(views[i]));
			
			if (views[i] instanceof ViewGroup)
			{
				collectViews(getChildViews((ViewGroup)views[i]));
			}
		}
	}
	
	private View[] getChildViews(ViewGroup group)
	{
		View[] result = new View[group.getChildCount()];
		
		for (int i = 0; i < group.getChildCount(); ++i)
		{
			result[i] = group.getChildAt(i);
		}
		
		return result;
	}
	
	private boolean hasNewViews(View views[])
	{
		for (int i = 0; i < views.length; ++i)
		{
			if (!knownViews.contains(viewKey(views[i])))
			{
				return true;
			}
			
			if (views[i] instanceof ViewGroup)
			{
				if (hasNewViews(getChildViews((ViewGroup)views[i])))
					return true;
			}
		}
		
		return false;
	}
	
	private void scan()
	{
		long start = System.currentTimeMillis();
		
		View[] list = AndroidHook.extractAllViews();
		
		if (!knownViews.isEmpty() && !hasNewViews(list))
			return;
		
		// Only the top-level array is checked here, so a change deep in the tree refreshes without
		// VIEWS_CHANGED. On the first scan every top-level view is unknown.
		if (hasMissingViews(list))
		{
			/* notify listeners before clearing list */
			EventDispatcher.fire(EventDispatcher.EVENT_VIEWS_CHANGED, null);
		}
			
		knownViews.clear();
		collectViews(list);
		
		if (!knownViews.isEmpty())
		{
			EventDispatcher.fire(EventDispatcher.EVENT_VIEWS_REFRESHED, null);
		}
	}
	
	private boolean hasMissingViews(View[] views)
	{
		for (int i = 0; i < views.length; ++i)
		{
			if (!knownViews.contains(viewKey(views[i])))
				return true;
		}
		
		return false;
	}
	
	private Long viewKey(View view)
	{	
		long visible = view.isShown() ? 1 : 0; 
		long viewMask = visible<<32 | view.hashCode();
		
		return new Long(viewMask);
	}
	
	@Override
	public void checkChanges(View unused)
	{	
		long time = SystemClock.uptimeMillis();
		
		if ((time-lastScan) > scanInterval)
		{	
			scan();
			lastScan = time;
		}
	}

	@Override
	public void captureState(View view)
	{
		/* nothing to capture */
	}
}
