/*
 * Runnable that simulates a tap at a fixed point by sending a DOWN event and then an UP event to
 * the owner's activity.
 */
package com.garsavio.android.elementtree;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

class TapTask implements Runnable
{
    final ActivityElement owner;

    float touchX;
    float touchY;
    Activity activity;
	
    public TapTask(ActivityElement owner, float pointX, float pointY, Activity activity)
    {
    	this.owner = owner;
    	touchX = pointX;
    	touchY = pointY;
    	this.activity = activity;
    }
    
    @Override
    public void run()
    {
    	MotionEvent event;
    	
    	// Both events are timestamped before the current uptime. Calling onTouchEvent directly
    	// hands them to the activity's own handler without routing them through the view
    	// hierarchy.
    	long eventTime = SystemClock.uptimeMillis() - 100;

    	event = MotionEvent.obtain (
		    eventTime, 
		    eventTime, 
		    MotionEvent.ACTION_DOWN, 
		    touchX, 
		    touchY, 
		    0);
    	    	
    	this.owner.activity.onTouchEvent(event);
    	
    	
    	event = MotionEvent.obtain ( 
		    		SystemClock.uptimeMillis() - 50, 
				    eventTime, 
				    MotionEvent.ACTION_UP, 
				    touchX, 
				    touchY, 
				    0);
    	
    	this.owner.activity.onTouchEvent(event);
    }
	
}
