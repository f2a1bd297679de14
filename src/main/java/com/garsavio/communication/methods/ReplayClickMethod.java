/*
 * Replays a click on an element by touching a point derived from its bounds and the given text.
 * Before the lookup it waits for the soft keyboard to settle and refreshes the registry, so the
 * bounds are read fresh. Short clicks are injected directly; long ones run in a TouchAsyncTask, so
 * Call returns while the touch is still held. Clicking an EditText closes the soft keyboard
 * afterwards.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;
import android.os.AsyncTask;
import android.widget.EditText;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.AnchorPoint;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.helpers.SoftKeyboard;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.TaskExecutor;

import java.util.ArrayList;

public class ReplayClickMethod extends ValidateableMethod implements RpcMethod
{
	private static final int LONG_CLICK_THRESHOLD_MS = 3000; // clicks at least this long are replayed in a background task
	private static final int INDEX_ELEMENT = 0;	
	private static final int INDEX_TEXT = 1;
	private static final int INDEX_LONG_PRESS = 2;
	private static final int INDEX_DURATION = 3;
	private static final int DEFAULT_INDEX = 0;
	
	private ViewRegistry tree;
	
	public ReplayClickMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, String.class, Boolean.class);
	}
	
	private void clickWithDelay(Bounds coordinate, int duration)
	{
		// For example, a 500 ms click is injected here and takes as long as injectClick does,
		// while a 5000 ms click goes to a background task and returns at once.
		if(duration < LONG_CLICK_THRESHOLD_MS)
			android.hooks.AndroidHook.injectClick(coordinate.x, coordinate.y, duration);
		else
			TaskExecutor.execute(new TouchAsyncTask(coordinate, duration));
	}
	
	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		Validate(parameters);
		int elementID = (Integer)parameters.get(INDEX_ELEMENT);
		String text = (String)parameters.get(INDEX_TEXT);
		boolean longPress = (Boolean)parameters.get(INDEX_LONG_PRESS);
		int duration = (Integer)GetParamOrDefault(parameters, 3, DEFAULT_INDEX);
		
		// A duration of 0, which is also the default when the fourth parameter is missing, becomes
		// the platform long-press or press time.
		if (duration == 0)
			duration = longPress ?
					android.hooks.AndroidHook.getLongPressTime() :
						android.hooks.AndroidHook.getPressTime();

		SoftKeyboard.awaitKeyboardSettled();
		tree.refresh();		
		 UiElement element = tree.findElement(elementID);
		
		if (element != null)
		{
			Bounds bounds = element.getBounds();
			// AnchorPoint picks the touch point inside the bounds from the text parameter.
			Bounds coordinate = new AnchorPoint(bounds, text).getCoordinates();
			clickWithDelay(coordinate, duration);
			if(element.getView() instanceof EditText)
				 android.hooks.AndroidHook.closeSoftKeyboard(element.getView());

			ReplayLogger.logReplay(element, GetName());
		}
		else
		{
			ReplayLogger.logMessage(GetName() + ": Could not find element!");
		}
		return null;
	}
	
	class TouchAsyncTask extends AsyncTask<String, Integer, String>
	{			
		int startingX,startingY,duration;
		
		public TouchAsyncTask(Bounds bounds, int duration)
		{
			super();
			this.duration = duration;
			// The coordinates are truncated to int.
			startingX = (int) bounds.x;
			startingY = (int) bounds.y;
		}
							
		@Override
		protected String doInBackground(String... args)
		{	
			// Presses down, holds for the duration, then finishes the touch at the same point. An
			// interrupted sleep is ignored, so the touch is still finished, only earlier.
			Object newTask = android.hooks.AndroidHook.injectTouchList(startingX, startingY);
			try 
			{
				Thread.sleep(duration);
			} 
			catch (Exception e) 
			{}

			android.hooks.AndroidHook.finishTouch(newTask, startingX, startingY);
			return null;									
		}
	}
}
