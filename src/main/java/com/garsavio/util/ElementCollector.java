package com.garsavio.util;

import com.garsavio.android.UiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements to draw for an element: itself when it has a view, else its children that have
 * views (an activity or application element has none of its own).
 */
public class ElementCollector
{
	public static List<UiElement> collectViews(UiElement element)
	{
		List<UiElement> result = new ArrayList<UiElement>();
		if (element == null)
			return result;
		if (element.getView() != null)
		{
			result.add(element);
			return result;
		}
		for (Object child : element.getChildren())
			result.addAll(collectViews((UiElement) child));
		return result;
	}
}
