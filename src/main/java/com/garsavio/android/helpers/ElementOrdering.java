/*
 * Reorders a list of UiElements into three groups: popups first, then all other elements, then
 * windows. Only elements whose class is exactly WindowElement count as windows, while any
 * PopupElement instance counts as a popup. When there is more than one window, the windows are cut
 * down to those whose view context is the automation's current activity. Within each group the
 * input order is kept.
 */
package com.garsavio.android.helpers;

import android.app.Activity;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.PopupElement;
import com.garsavio.android.elementtree.WindowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ElementOrdering {


	public static List orderElements(List elements) {
		List orderedElements = new ArrayList();

		List windowElements = new ArrayList();
		List otherElements = new ArrayList();
		List popupElements = new ArrayList();

		for (UiElement element : (List<UiElement>) elements) {
			// This is an exact class match, so a WindowElement subclass goes on to the popup or
			// other test instead.
			if (element.getClass() == WindowElement.class)
				windowElements.add(element);
			else
				if (element instanceof PopupElement)
					popupElements.add(element);
				else
					otherElements.add(element);
		}

		orderedElements.addAll(keepInstances(popupElements));
		orderedElements.addAll(keepOthers(otherElements));
		orderedElements.addAll(filterToActivity(windowElements));

		return orderedElements;
	}

	private static Collection filterToActivity(List windowElements) {
		// With zero or one window the list is returned as is, even if that window belongs to
		// another activity.
		if (windowElements.size() <= 1) return windowElements;

		LinkedList filteredWindowElements = new LinkedList();
		for (UiElement e : (List<UiElement>) windowElements) {
			// This is a reference comparison. A window whose context is not an Activity gets null
			// here and is kept only if getCurrentActivity also returns null.
			if (getActivityOf(e) == GarsavioAndroidAutomation.getInstance().getCurrentActivity())
				filteredWindowElements.add(e);
		}
		return filteredWindowElements;
	}


	private static Collection keepOthers(List elements) {
		return elements;
	}


	/**
	 * Builds a debug string from each element's class name, FormType property and id, each entry
	 * followed by " ,".
	 */
	private static String describeElements(List elements) {
		String info = "";
		for (UiElement e : (List<UiElement>) elements)
			info += "" + e.getView().getClass().getName() + "(" + e.getProperties().getProperty("FormType") + ":" + e.getId() + ") ,";
		return info;
	}

	private static Activity getActivityOf(UiElement e) {
		if (e.getView().getContext() instanceof Activity) return (Activity) e.getView().getContext();
		return null;
	}

	private static Collection keepInstances(List elements) {
		return elements;
	}




}
