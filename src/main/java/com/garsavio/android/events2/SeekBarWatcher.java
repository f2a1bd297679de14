/*
 * Turns SeekBar progress changes into "Value" SetValueEvents. captureState calls SendNow on the
 * watcher's aggregator and stores the new view's progress, and each poll compares against it and
 * enqueues changes with 1000 and the recorder.
 */
package com.garsavio.android.events2;

import android.view.View;
import android.widget.SeekBar;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.AndroidViewElement;
import com.garsavio.android.events.SetValueEvent;
import com.garsavio.communication.EventAggregator;

public class SeekBarWatcher implements ViewWatcher
{
	int lastProgress = -1;
	EventAggregator eventAggregator = new EventAggregator();

	@Override
	public void captureState(View view)
	{
		eventAggregator.SendNow();
		
		if(SeekBar.class.isInstance(view)) 
		{
			lastProgress = ((SeekBar)view).getProgress();
		} 
	}
	
	@Override
	public void checkChanges(View unused)
	{
		if (SeekBar.class.isInstance(unused))
		{
			int newProgress = ((SeekBar)unused).getProgress();
			
			if (newProgress != lastProgress)
			{
				UiElement valueElement = GarsavioAndroidAutomation.getViewMapper().getElement(unused);
				
				// A bar the view mapper does not know is still wrapped in a new
				// AndroidViewElement, so the change is not dropped.
				if (valueElement == null)
					valueElement = new AndroidViewElement(unused,null);
				
				SetValueEvent valueEvent = new com.garsavio.android.events.SetValueEvent(valueElement, "Value", newProgress);
				eventAggregator.Enqueue(valueEvent, 1000, GarsavioAndroidAutomation.getRecorder());
				// Updating the baseline stops the same progress from being enqueued on every poll.
				lastProgress = newProgress;
			}
		}
	}
}
