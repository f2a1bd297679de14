/*
 * Records which view the user last touched so the poller thread can read it. On each ACTION_DOWN
 * it hit-tests the element tree at the raw screen point and, failing that, asks the root activity
 * for its focused view. The result, or null, replaces the shared static value under focusLock.
 */
package com.garsavio.android.events2;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.ActivityElement;
import com.garsavio.android.elementtree.ApplicationElement;

public class FocusTracker implements TouchListener 
{
	private static View focusedView;
	private static final Object focusLock = new Object();
	
	public static View getFocusedView()
	{
		View view = null;
		
		synchronized (focusLock)
		{
			view = focusedView;
		}
		
		return view;
	}
	
	/**
	 * Any exception on the way yields null, the same as having no root element.
	 */
	private static View findWindowFocusView()
	{
		try
		{
			ApplicationElement appEle = (ApplicationElement)GarsavioAndroidAutomation.getElementTree().getApplication();
			ActivityElement rootEle = appEle.getRootElement();
		
			if (rootEle != null)
			{
				Activity act = rootEle.getActivity(); 
				View view =  act.getCurrentFocus();
				return view;
			}
		}
		catch (Exception e)
		{
			/* failures are ignored, no focused view is reported */
		}
		
		return null;
	}
	
	public static void setFocusedView(View view)
	{		
		synchronized (focusLock)
		{
			focusedView = view;
		}
	}
	
	@Override
	public void onTouch(MotionEvent event, View view) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			UiElement hitElement = GarsavioAndroidAutomation.getElementTree().getApplication().findElementAt(event.getRawX(), event.getRawY());
			
			View resultView = null;
			
			if (hitElement != null)
				resultView = hitElement.getView();
			
			if (resultView == null)
			{
				resultView = findWindowFocusView();
			}
			
			// Storing null clears the previous focus, so the poller sees a change.
			if (resultView!=null)
				setFocusedView(resultView);
			else
				setFocusedView(null);	
		}
	}
}
