/*
 * Turns a touch down and up into a recorded ClickEvent. For each ACTION_DOWN and ACTION_UP,
 * onTouch stores the target, a copy of the event and the wall-clock time. The up triggers
 * tryDispatchTap, which chooses a short or long tap from distance and duration. The detector is
 * also an EventDispatcher listener, so a views-changed event can complete a pending down.
 */
package com.garsavio.android.events2;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.events.ClickEvent;
import com.garsavio.android.helpers.ViewTypes;
import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.communication.EventAggregator;

public class TapDetector implements EventListener,TouchListener
{
	static final double TAP_MAX_DISTANCE=30; 
	static final int TAP_TIMEOUT = 800;
	static final int LONG_TAP_TIMEOUT = 5000;
	
	UiElement downTarget = null;
	UiElement upTarget = null;
	MotionEvent downEvent = null;
	MotionEvent upEvent = null;
	long downTime = 0;
	long upTime = 0;
	
	final Object lock = new Object();
	
	private void dispatchTap(UiElement target,MotionEvent event,boolean longPressed)
	{
		GarsavioAndroidAutomation.getRecorder().record(new ClickEvent(target,event,longPressed));
		
		// Clearing both targets keeps a later views-changed event or a repeated up from
		// dispatching the same tap again.
		downTarget = null;
		upTarget = null;
	}
	
	/**
	 * Runs only when both targets are set. Flushing comes before the tap test, so aggregated
	 * events are recorded ahead of the click, and they are flushed even when neither tap kind
	 * matches.
	 */
	private void tryDispatchTap()
	{
		synchronized(lock)
		{
			if ((downTarget == null) || (upTarget == null))
				return;
			
			if (WebViewRegistry.isEnabled())
			{
				if( (downTarget.getView() instanceof WebView) ||
					(upTarget.getView() instanceof WebView) )
				{
					/* taps on web views are not recorded here */
					return;
				}
			}
			
			/* before firing, send any pending aggregated events */
			EventAggregator.FireAllOpenEvents();
			
			// For example, a down at (100,100) and an up at (110,120) are about 22.4 apart, under
			// 30. At 300 ms this is a short tap, at 1500 ms a long tap, and at 6000 ms nothing is
			// recorded.
			if (isShortTap())
				dispatchTap(downTarget, downEvent, false);
			else if (isLongTap())
				dispatchTap(downTarget, downEvent, true);
		}
	}
	
	private boolean isShortTap()
	{
		float dx = Math.abs(downEvent.getRawX()-upEvent.getRawX());
		float dy = Math.abs(downEvent.getRawY()-upEvent.getRawY());
		
		double distance = Math.sqrt(dx*dx+dy*dy);
		
		return distance < TAP_MAX_DISTANCE && ((upTime-downTime)<TAP_TIMEOUT);
	}
	
	private boolean isLongTap()
	{
		float dx = Math.abs(downEvent.getRawX()-upEvent.getRawX());
		float dy = Math.abs(downEvent.getRawY()-upEvent.getRawY());
		
		double distance = Math.sqrt(dx*dx+dy*dy);
		
		return distance < TAP_MAX_DISTANCE && ((upTime-downTime)<LONG_TAP_TIMEOUT);
	}
	
	private UiElement findTarget(MotionEvent event, View element)
	{
		UiElement target = null;
		if ((element != null) && ViewTypes.isKnownType(element))
		{
			target = GarsavioAndroidAutomation.getViewMapper().getElement(element);
			if (target != null)
				return target;
		}
		
		target = GarsavioAndroidAutomation.getElementTree().getElementAt(event.getRawX(), event.getRawY());
		return target;
	}
	
	/**
	 * The instance registers itself with the static dispatcher and stays registered until
	 * clearListeners.
	 */
	public TapDetector()
	{
		EventDispatcher.addListener(this);
	}
	
	@Override
	public void onEvent(int type, Object argument)
	{
		if (type==EventDispatcher.EVENT_VIEWS_CHANGED)
		{
			/* if the views changed between a tap down and up, send the tap event */
			long timeDiff = System.currentTimeMillis() - downTime;
			
			// This applies only within 800 ms of an unanswered down. Copying the down gives zero
			// distance, so the tap is judged by duration alone.
			if ( (downTarget != null) && (upTarget == null) && (timeDiff < TAP_TIMEOUT) )
			{
				upTarget = downTarget;
				upEvent = downEvent;
				upTime = System.currentTimeMillis();
				
				tryDispatchTap();
			}
		}
	}
	
	@Override
	public void onTouch(MotionEvent event, View element)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			downTarget = findTarget(event,element);
			upTarget = null;
			downEvent = MotionEvent.obtain(event);
			downTime = System.currentTimeMillis();
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			upTarget = findTarget(event,element);
			upEvent = MotionEvent.obtain(event);
			upTime = System.currentTimeMillis();
			tryDispatchTap();
		}
	}
}
