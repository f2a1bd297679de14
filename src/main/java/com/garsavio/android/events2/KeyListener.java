/*
 * Records non-text key presses. ACTION_DOWN creates the pending KeySequenceEvent, and ACTION_UP
 * flushes aggregated events and records it, unless a key-up was already accepted within the last
 * 500 ms.
 */
package com.garsavio.android.events2;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.events.KeySequenceEvent;
import com.garsavio.communication.EventAggregator;
import com.garsavio.util.KeyCodes;

public class KeyListener implements KeyEventListener
{	
	double lastKeyTime = 0;
	UiElement lastTarget = null;
	KeySequenceEvent pendingKey = null;
	
	@Override
	public void onKeyEvent(KeyEvent event)
	{
		if (event.getAction()==KeyEvent.ACTION_DOWN)
		{
			pendingKey = new KeySequenceEvent(event.getKeyCode());
		}
		
		if (event.getAction()==KeyEvent.ACTION_UP)
		{
			double time = SystemClock.uptimeMillis();
			
			// lastKeyTime moves only when the window has passed, and text keys restart it too. For
			// example, with key-ups at 1000 and 1300 ms the second is not recorded.
			if (Math.abs(lastKeyTime - time) > 500)
			{	
				lastKeyTime = time;
				if (KeyCodes.isNonTextKeycode(event.getKeyCode()))
				{
					EventAggregator.FireAllOpenEvents();
					GarsavioAndroidAutomation.getRecorder().record(pendingKey);
				}
			}
			
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
			{
				GarsavioAndroidAutomation.onVolumeUp();
			}
		}
	}
	
	
}
