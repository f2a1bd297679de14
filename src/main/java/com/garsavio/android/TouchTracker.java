package com.garsavio.android;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements under the current touch: the touched element first, then its ancestors.
 */
public class TouchTracker
{
	private List touched = new ArrayList();

	void track(MotionEvent event, View view)
	{
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return;
		List path = new ArrayList();
		UiElement element = view == null ? null : GarsavioAndroidAutomation.getViewMapper().getElement(view);
		if (element == null)
			element = GarsavioAndroidAutomation.getElementTree().getElementAt(event.getRawX(), event.getRawY());
		for (UiElement e = element; e != null; e = e.getParent())
			path.add(e);
		touched = path;
	}

	public List getTouchedElements()
	{
		return touched;
	}
}
