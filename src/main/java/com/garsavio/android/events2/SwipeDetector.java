package com.garsavio.android.events2;

import android.view.MotionEvent;
import android.view.View;

import com.garsavio.core.Event;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.events.TouchEvent;
import com.garsavio.bitmap.Vector2;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the points of one gesture from down to up and records them as TouchStart, TouchMove and
 * TouchEnd events.
 */
public class SwipeDetector implements TouchListener 
{
	private List touchHistory = new ArrayList();
	
	@Override
	public void onTouch(MotionEvent event, View view)
	{	
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchHistory.clear();
		}
			
		// A copy is kept because the passed event may be reused after the call.
		touchHistory.add(MotionEvent.obtain(event));
		
		if (touchHistory.size() > 2)
		{
			pruneStraightPoints();
		}
				
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			sendGestures();
		}
	}
	
	/**
	 * Removes at most one point per call: the middle of the first triple that keeps its direction.
	 * Example: (0,0), (10,0), (20,0) give a cosine of 1, above 0.8, so (10,0) is removed; the
	 * corner of (0,0), (10,0), (10,10) gives 0 and stays.
	 */
	private void pruneStraightPoints()
	{
		for (int i = 2; i < touchHistory.size(); ++i)
		{
			Vector2 a = toPoint((MotionEvent)touchHistory.get(i-2)); 
			Vector2 b = toPoint((MotionEvent)touchHistory.get(i-1)); 
			Vector2 c = toPoint((MotionEvent)touchHistory.get(i+0)); 
			
			// difference changes its second argument, so b to c is taken before a to b.
			Vector2 vBc = Vector2.difference(b, c);
			Vector2 vAb = Vector2.difference(a, b);
			
			vAb.normalize();
			vBc.normalize();
			
			// A reversal gives a negative cosine and keeps its turning point.
			double cosSim = vAb.cosineSimilarity(vBc);
			
			// drop the middle point when the path goes on in the same direction through it
			if (cosSim > 0.8)
			{
				touchHistory.remove(i-1);
				return;
			}
		}
	}
	
	private void sendGestures()
	{
		// Every point gets the first element of the touch tracker's path as its target.
		for (Iterator it = touchHistory.iterator(); it.hasNext(); )
		{
			Object obj = it.next();
			Event event = toTouchEvent((MotionEvent)obj);
			if (event!= null)
				GarsavioAndroidAutomation.getRecorder().record(event);
		}
	}
	
	private Vector2 toPoint(MotionEvent e)
	{
		return new Vector2(e.getRawX(),e.getRawY());
	}
	
	/**
	 * Returns null when no path was touched, for actions other than down, move and up, or after a
	 * logged error.
	 */
	private Event toTouchEvent(MotionEvent motionEvent)
	{
		try
		{
			List path = GarsavioAndroidAutomation.getTouchTracker().getTouchedElements();
		
			if (path == null)
				return null;
			
			if (path.isEmpty())
				return null;
			
			UiElement target = (UiElement)path.get(0);
			
			String touchType = null;
			
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				touchType = "TouchStart";
			
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
				touchType ="TouchMove";
			
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				touchType = "TouchEnd";
			
			if (touchType != null)
				return new TouchEvent(touchType,target,motionEvent);
		}
		catch (Exception e)
		{
			ErrorLog.log(e);
		}
		
		return null;
	}
}
