/*
 * Records edits in focused EditText fields as "Text" SetValueEvents, deciding which field is
 * tracked from a 20-entry history of element ids and texts. A focused field becomes the tracked
 * one only after its text differs from its history entry; until then the previous field stays
 * tracked. After that, each differing poll enqueues an event with 1000, unless the text matches
 * suppressedText.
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

public class TextHistoryWatcher implements ViewWatcher
{
	BoundedList history = new BoundedList(20);
	String lastText = null; 
	EventAggregator eventAggregator = new EventAggregator();
	EditText focusedEdit = null;
	
	public static String suppressedText = null;
	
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
	 * A focused field seen for the first time is only added to history, not returned. For example,
	 * id 7 is added with "", typing "a" updates the entry and returns the field with "a" as its
	 * baseline, and "ab" on a later poll is enqueued.
	 */
	private EditText findFocusedEditText()
	{
		List list = GarsavioAndroidAutomation.getViewMapper().getEditTexts();
		
		EditText currentlyFocused = focusedEdit;
		
		Iterator iter = list.iterator();

		while (iter.hasNext())
		{
			EditText editText = (EditText)iter.next();
			try
			{
				if (editText.hasFocus())
				{
					int id = GarsavioAndroidAutomation.getViewMapper().getElement(editText).getId();
					
					if (history.containsId(id))
					{
						String oldText = history.getText(id);
						String newText = editText.getText().toString();
						
						if (!oldText.equals(newText))
						{
							history.updateText(id, newText);
							return editText;
						}
					}
					else
					{
						history.addEntry(new TextEntry(id,editText.getText().toString()));
					}
				}
			}
			catch (Exception exception)
			{
				ErrorLog.log(exception);
			}
		}
		
		return currentlyFocused;
	}
	
	/**
	 * A match clears suppressedText, so it silences exactly one event; a different text leaves it
	 * set for later.
	 */
	private boolean consumeSuppressed(String text)
	{	
		if (text.equals(suppressedText))
		{
			suppressedText = null;
			return true;
		}
		
		return false;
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
		
		if (focusedText != focusedEdit)
		{
			/* focus changed: take over the text without sending a change event */
			recordText(focusedText);
			focusedEdit = focusedText;
			wasFocused = true;
		}
		
		if (focusedText == null)
			return;
		
		String text = focusedText.getText().toString();

		if(!text.equals(lastText) && !wasFocused)
		{
			UiElement uiElement = GarsavioAndroidAutomation.getViewMapper().getElement(focusedText);
			
			if (uiElement == null)
				uiElement = new AndroidViewElement(focusedText,null);
			
			// isShown is tested first, so a hidden field does not consume the suppressed text.
			if (uiElement.getView().isShown() && !consumeSuppressed(text))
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
