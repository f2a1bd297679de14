/*
 * Turns changes of a ListView's first visible position into ScrollToIndex events. captureState
 * calls SendNow on this watcher's aggregator and stores the new view's position. checkChanges
 * compares that position on each poll and enqueues an event, with 500 and the recorder, on the
 * same aggregator.
 */
package com.garsavio.android.events2;

import android.view.View;
import android.widget.ListView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.events.ActionEvent2;
import com.garsavio.communication.EventAggregator;

public class ListScrollWatcher implements ViewWatcher
{
	private int firstVisibleIndex = -1;
	private EventAggregator eventAggregator = new EventAggregator();

	@Override
	public void captureState(View view)
	{
		eventAggregator.SendNow();
		
		if(ListView.class.isInstance(view)) 
		{
			firstVisibleIndex = ((ListView)view).getFirstVisiblePosition();
		}
	}
	
	@Override
	public void checkChanges(View unused)
	{

		if (ListView.class.isInstance(unused))
		{
			ListView listView = (ListView)unused;
		      
			int newFirstVisibleIndex = listView.getFirstVisiblePosition();
			
			/* assume a scroll event... */
			if (newFirstVisibleIndex != firstVisibleIndex )
			{
				UiElement scrollElement = GarsavioAndroidAutomation.getViewMapper().getElement(listView);
				
				ActionEvent2 scrollEvent = new com.garsavio.android.events.ActionEvent2(scrollElement, "ScrollToIndex",newFirstVisibleIndex,null);
				eventAggregator.Enqueue(scrollEvent, 500, GarsavioAndroidAutomation.getRecorder());
				firstVisibleIndex = newFirstVisibleIndex;
			}
		}		
	}

}
