/*
 * Runnable that replays a MotionEvent through Activity.dispatchTouchEvent, which routes it through
 * the window and its views.
 */
package com.garsavio.android.elementtree;

import android.view.MotionEvent;

class TouchEventTask implements Runnable
{
    final ActivityElement owner;

    MotionEvent event;
	
    public TouchEventTask(ActivityElement owner, MotionEvent ev)
    {
    	this.owner = owner;    	
    	event = ev;
    }
        
    @Override
    public void run() 
    {    	
    	owner.activity.dispatchTouchEvent(event);
    }
}
