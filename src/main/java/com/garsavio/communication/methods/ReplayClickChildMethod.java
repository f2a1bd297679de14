/*
 * Clicks a child inside a web-view element, with a long press or a given duration. The parameters
 * are element ID, child index, text and a long-press flag, plus an optional duration in fifth
 * place. The click is handed to the WebViewWrapper registered for the element's view, and the
 * registry is used without a refresh.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;
import android.webkit.WebView;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.android.webcache.WebViewWrapper;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class ReplayClickChildMethod extends ValidateableMethod implements RpcMethod
{	
	private static final int INDEX_ELEMENT = 0;
	private static final int INDEX_CHILD = 1;
	private static final int INDEX_TEXT = 2;
	private static final int INDEX_LONG_PRESS = 3;
	private static final int INDEX_DURATION = 4;	
	private static final int DEFAULT_INDEX = 0;
	
	private ViewRegistry tree;
	
	public ReplayClickChildMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, Integer.class, String.class, Boolean.class);
	}
	
	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		Validate(parameters);
		int elementID = (Integer)parameters.get(INDEX_ELEMENT);
		int child = (Integer)parameters.get(INDEX_CHILD);
		String text = (String)parameters.get(INDEX_TEXT);
		boolean longPress = (Boolean)parameters.get(INDEX_LONG_PRESS);
		int duration = (Integer)GetParamOrDefault(parameters, 4, DEFAULT_INDEX);
		
		UiElement element = tree.findElement(elementID);
				
		// A long press with no duration uses the platform long-press time; a plain press keeps 0
		// and passes it on.
		if (longPress && duration == 0)
			duration = android.hooks.AndroidHook.getLongPressTime();

		// Only a negative child index reaches the web view, and the element's view must then be a
		// WebView or the cast throws.
		if (child < 0 && element != null)
		{
			WebViewWrapper webViewWrapper = WebViewRegistry.get((WebView) element.getView());
			// A view with no registered wrapper returns null without a log message.
			if(webViewWrapper == null)
				return null;
			webViewWrapper.clickElement(child, text, duration);
		}
		else
		{
			// Reached both when the element is missing and when the child index is zero or more.
			ReplayLogger.logMessage(GetName() + ": Could not find element!");
		}
		return null;
	}
}
