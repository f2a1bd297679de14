/*
 * Runs a named web action on the web view behind an element: a click, reading HTML, running a
 * script, or reading or setting a style. The parameters are element ID, child index, action name
 * and up to two string arguments; ReplayActionMethod calls it with child index -1. The action name
 * is lowercased and the registry refreshed before the lookup. Any exception is logged and gives a
 * null result, as do unknown actions and views with no registered wrapper.
 */
package com.garsavio.communication.methods;

import android.util.Base64;
import android.webkit.WebView;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.android.webcache.WebViewWrapper;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplayInvokeActionChildMethod extends ValidateableMethod implements RpcMethod
{
	private static final int INDEX_ELEMENT = 0;
	private static final int INDEX_CHILD = 1;
	private static final int INDEX_ACTION = 2;
	private static final int INDEX_ARG1 = 3;
	private static final int INDEX_ARG1_ALT = 3;
	private static final int INDEX_ARG2 = 4;
	
	public static enum WebAction
	{		
		PERFORM_CLICK, GET_HTML,  GET_INNER_HTML, EXECUTE_SCRIPT, GET_STYLE, SET_STYLE
	}
	
	private HashMap<String, WebAction> webActions = new HashMap<String, WebAction>()
	{{
		put("perform_click", WebAction.PERFORM_CLICK);
		put("get_inner_html", WebAction.GET_INNER_HTML);
		put("get_html", WebAction.GET_HTML);
		put("execute_script", WebAction.EXECUTE_SCRIPT);
		put("get_style", WebAction.GET_STYLE);
		put("set_style", WebAction.SET_STYLE);
	}};
    
	private ViewRegistry tree;

	public ReplayInvokeActionChildMethod(ViewRegistry tree)
	{
		// No contract is set and Validate is not called, so parameters of the wrong type surface
		// as cast exceptions caught in Call.
		this.tree = tree;
	}

	private Object runWebAction(WebViewWrapper webview, int elementIndex, WebAction action, ArrayList<Object> parameters)
	{
		switch(action)
		{
			case GET_HTML:
				// The HTML is turned into bytes in the platform default charset and encoded with
				// Base64 flag 0, which is DEFAULT and wraps lines.
				return Base64.encodeToString(webview.getDocumentHtml().getBytes(), 0);
			case GET_INNER_HTML:
				return Base64.encodeToString(webview.getInnerHtml(elementIndex).getBytes(), 0);
			case PERFORM_CLICK:
				// A click returns null.
				webview.jsClickElement(elementIndex);
				break;
			case EXECUTE_SCRIPT:
				// The script and style arguments are read from index 3, and set_style's second
				// argument from index 4. A missing one throws and is caught in Call.
				return webview.executeScript((String)parameters.get(INDEX_ARG1));
			case GET_STYLE:
				return webview.getStyle(elementIndex, (String)parameters.get(INDEX_ARG1));				
			case SET_STYLE:
				return webview.setStyle(elementIndex, (String)parameters.get(INDEX_ARG1), (String)parameters.get(INDEX_ARG2));				
		}		
		return null;
	}
	
	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		try
		{
			int childIndex = (Integer)parameters.get(INDEX_CHILD);		
			int elementID = (Integer)parameters.get(INDEX_ELEMENT);
			String action = (String)parameters.get(INDEX_ACTION);
			action = action.toLowerCase();
			
			tree.refresh();
			UiElement element = tree.findElement(elementID);
			
			// Only a negative child index is handled, so runWebAction always receives a negative
			// elementIndex.
			if (childIndex < 0 && element != null)
			{
				WebViewWrapper webView = WebViewRegistry.get((WebView)element.getView());
				if(webView != null && webActions.containsKey(action))
				{
					WebAction webAction = webActions.get(action);
					return runWebAction(webView,childIndex, webAction, parameters);
				}
			}
			else
			{					
				// Logged both for a missing element and for a child index of zero or more.
				ReplayLogger.logMessage(GetName() + ": Could not find element!");			
			}	
		}
		catch(Exception ex)
		{
			ReplayLogger.logException(ex);
		}
		return null;
	}
}
