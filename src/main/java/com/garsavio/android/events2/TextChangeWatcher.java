/*
 * Watches whichever EditText has focus and records its edits as "Text" SetValueEvents. The view
 * argument and captureState are ignored, and every checkChanges call searches the mapped edit
 * texts itself. After a focus change, each poll whose text differs from the last reading enqueues
 * an event with 1000 on this watcher's aggregator.
 */
package com.garsavio.android.events2;

import android.view.View;
import android.widget.EditText;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.AndroidViewElement;
import com.garsavio.android.events.SetValueEvent;
import com.garsavio.communication.EventAggregator;
import com.garsavio.util.ErrorLog;

import java.util.Iterator;
import java.util.List;

public class TextChangeWatcher implements ViewWatcher
{
	String lastText = null;
	EventAggregator eventAggregator = new EventAggregator();
	EditText focusedEdit = null;
	
	private void recordText(EditText view)
	{
		eventAggregator.SendNow();
		
		if(EditText.class.isInstance(view)) 
		{
			lastText = view.getText().toString();
		}	
	}

	private void enqueueEvent(SetValueEvent event) 
	{
		eventAggregator.Enqueue(event, 1000, GarsavioAndroidAutomation.getRecorder());
	}
	
	/**
	 * Returns the first mapped field, in list order, that has focus and lies within the tree's top
	 * element. An exception for one field is logged and the search goes on.
	 */
	private EditText findFocusedEditText()
	{
		List list = GarsavioAndroidAutomation.getViewMapper().getEditTexts();
		
		Iterator iter = list.iterator();
		
		while (iter.hasNext())
		{
			EditText editText = (EditText)iter.next();
			try
			{
				if (editText.hasFocus())
				{
					UiElement rootElement = GarsavioAndroidAutomation.getElementTree().getTopElement();
					UiElement focusedElement = GarsavioAndroidAutomation.getViewMapper().getElement(editText);
					
					if (GarsavioAndroidAutomation.getElementTree().isWithin(focusedElement, rootElement))
						return editText;
				}
			}
			catch (Exception exception)
			{
				ErrorLog.log(exception);
			}
		}
		
		return null;
	}
	
	@Override
	public void captureState(View view)
	{
	}
	
	@Override
	public void checkChanges(View unused)
	{
		//find the focused text field
		EditText focusedText = findFocusedEditText();
		
		boolean wasFocused = false;
		
		// For example, when focus moves to a field holding "ab", "ab" becomes the baseline; a
		// later poll reading "abc" enqueues "abc".
		if (focusedText != focusedEdit)
		{
			/* focus changed: take over the text without sending a change event */
			recordText(focusedText);
			focusedEdit = focusedText;
			wasFocused = true;
		}
		
		// With no focused field, lastText keeps its old value, because recordText only reads
		// EditText instances.
		if (focusedText == null)
			return;
		
		String text = focusedText.getText().toString();

		if(!text.equals(lastText) && !wasFocused)
		{
			UiElement uiElement = GarsavioAndroidAutomation.getViewMapper().getElement(focusedText);
			
			if (uiElement == null)
				uiElement = new AndroidViewElement(focusedText,null);
			
			// Hidden fields send nothing, yet lastText still moves below, so that edit is never
			// sent later.
			if (uiElement.getView().isShown())
			{
				SetValueEvent valueEvent = new com.garsavio.android.events.SetValueEvent(uiElement, "Text", text);
				enqueueEvent(valueEvent);
			}
		}
		
		/* store text value */
		{
			lastText = text;
		}	
	}
}
