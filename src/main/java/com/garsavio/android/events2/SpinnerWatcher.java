/*
 * Turns selection changes of any AbsSpinner into SelectItemAt events, queued with 1000 on this
 * watcher's aggregator. captureState first calls SendNow on that aggregator and stores the new
 * view's selected position.
 */
package com.garsavio.android.events2;

import android.view.View;
import android.widget.AbsSpinner;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.AndroidViewElement;
import com.garsavio.communication.EventAggregator;

public class SpinnerWatcher implements ViewWatcher
{
	/**
	 * Starts at -1, the value getSelectedItemPosition returns when nothing is selected.
	 */
	int lastSelected = -1; 
	EventAggregator eventAggregator = new EventAggregator();
	
	@Override
	public void captureState(View view)
	{
		eventAggregator.SendNow();
		
		if (view instanceof AbsSpinner)
		{
			lastSelected = ((AbsSpinner)view).getSelectedItemPosition();
		}
	}
	
	@Override
	public void checkChanges(View view)
	{
		if (view instanceof AbsSpinner)
		{
			int selected = ((AbsSpinner)view).getSelectedItemPosition();
			
			if (selected != lastSelected)
			{
				UiElement ele = GarsavioAndroidAutomation.getViewMapper().getElement(view);
				
				// Unmapped spinners are wrapped in a new AndroidViewElement rather than skipped.
				if (ele == null)
					ele = new AndroidViewElement(view,null);
				
				com.garsavio.android.events.ActionEvent2 action = new com.garsavio.android.events.ActionEvent2(ele,"SelectItemAt",selected,null);
				eventAggregator.Enqueue(action,1000,GarsavioAndroidAutomation.getRecorder());
				
				lastSelected = selected;
			}
		}
	}
}
