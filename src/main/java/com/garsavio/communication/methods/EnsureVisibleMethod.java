/*
 * Refreshes the view registry, finds the element with the given integer ID and reports whether it
 * is visible, or false if no element has that ID.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.ViewRegistry;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class EnsureVisibleMethod extends ValidateableMethod implements RpcMethod {

	private ViewRegistry tree;
	
	public EnsureVisibleMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class);
	}	
	
	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		Validate(parameters);
		int elementID = (Integer)parameters.get(0);

		tree.refresh();
		UiElement element = tree.findElement(elementID);
		// The replay is logged even when the element was not found, with a null element.
		ReplayLogger.logReplay(element, GetName());
		
		return (element != null) ? element.isVisible() : false;
	}
}
