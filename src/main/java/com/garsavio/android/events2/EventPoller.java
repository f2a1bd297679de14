/*
 * Polls the focused view from FocusTracker every 200 ms on whichever thread runs it. When focus
 * moves to a different view, each watcher captures the new view's baseline. On unchanged ticks
 * each watcher compares the current state and the tree watcher rescans. Stop only clears a
 * volatile flag, so the loop ends after the iteration in progress.
 */
package com.garsavio.android.events2;

import android.view.View;

import com.garsavio.android.helpers.ReplayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventPoller implements Runnable
{
	private View currentView = null;
	private volatile boolean running = true;
	static final int POLL_INTERVAL_MS = 200;
	
	List watchers = new ArrayList();
	
	ViewWatcher treeWatcher = new ViewTreeWatcher();

	public EventPoller()
	{
		watchers.add(new TextHistoryWatcher());
		watchers.add(new ListScrollWatcher());
		watchers.add(new SeekBarWatcher());
		watchers.add(new SpinnerWatcher());
	}

	private void Sleep() 
	{
		try 
		{
			Thread.sleep(POLL_INTERVAL_MS);
		}
		catch (InterruptedException e) 
		{
			ReplayLogger.log(e);
		}
	}
	
	private void notifyViewChanged()
	{
		View view = currentView;
		
		if (view == null)
			return;
		
		Iterator iter = watchers.iterator();
		
		while(iter.hasNext())
		{
			ViewWatcher watcher = (ViewWatcher)iter.next();
			watcher.captureState(view);
		}
		
		/* the tree watcher is not notified here, its captureState does nothing */
	}
	
	private void notifyPolled()
	{
		View view = currentView;
		Iterator iter = watchers.iterator();
		
		while(iter.hasNext())
		{
			ViewWatcher watcher = (ViewWatcher)iter.next();
			watcher.checkChanges(view);
		}
		
		/* the tree watcher ignores its argument, so pass null */
		treeWatcher.checkChanges(null);
	}
	
	public void Stop()
	{
		running=false;
	}
	
	@Override
	public void run() 
	{
		while(running) {
		    try {
		    	if (currentView != FocusTracker.getFocusedView())
		    	{	
		    		currentView = FocusTracker.getFocusedView();
		    		notifyViewChanged();
		    	} else {
		    		notifyPolled();
		    	}
		    	
		    	Sleep();
		    } catch(Exception e) {
		    	ReplayLogger.log(e);
		    }
		}
	}
}
