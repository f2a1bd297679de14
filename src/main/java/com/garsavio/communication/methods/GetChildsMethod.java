/*
 * Returns the property sets of the direct children of the element with the given ID, or null if
 * the ID is unknown.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.Properties;

public class GetChildsMethod extends ValidateableMethod implements RpcMethod
{
	private ViewRegistry tree;
	
	public GetChildsMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class);
	}

	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
        Validate(parameters);
        
        int elementID = (Integer)parameters.get(0);
		UiElement element = tree.findElement(elementID);
        
        if (element == null)
        {
            ReplayLogger.logMessage(GetName() + ": Could not find element!");
            return null;
        }
        // The element is refreshed before its children are read, and each child is refreshed
        // before its properties are taken.
        element.refresh();
		ArrayList<UiElement> children = element.getChildren();

        ArrayList<Properties> results = new ArrayList<Properties>();
        // Returns the empty list without logging a replay, unlike a call that finds children.
        if (children.isEmpty())
			return results;
        
        for (UiElement child : children) 
        {
        	child.refresh();
        	results.add(child.getProperties());
		}

		ReplayLogger.logReplay(element, GetName());
		return results;
	}
}
