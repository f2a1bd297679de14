/*
 * Returns the IDs of the direct children of the element with the given ID, in the order
 * getChildren lists them, or null if the ID is unknown. The registry is not refreshed first.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class GetChildrenIdsMethod extends ValidateableMethod implements RpcMethod
{
	private ViewRegistry tree;
	
	public GetChildrenIdsMethod(ViewRegistry tree)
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
        ArrayList<UiElement> children = element.getChildren();

        // An element without children yields an empty list, and the replay is still logged.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        
        for (UiElement child : children) 
        {
			ids.add(child.getId());
		}

		ReplayLogger.logReplay(element, GetName());
		return ids;
	}
}
