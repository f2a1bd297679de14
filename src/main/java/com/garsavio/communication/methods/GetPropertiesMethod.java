/*
 * Returns the refreshed properties of the element with the given ID. When the second, boolean
 * parameter is true, release is also called on the element after refreshing.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.Properties;

public class GetPropertiesMethod extends ValidateableMethod implements RpcMethod
{
	private ViewRegistry tree;
	
	public GetPropertiesMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, Boolean.class);
	}

	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
        Validate(parameters);
        int elementID = (Integer)parameters.get(0);
        boolean freeze = (Boolean)parameters.get(1);
        
		UiElement element = tree.findElement(elementID);
        
        // A missing element gives an empty Properties rather than null, so the caller still gets a
        // property set.
        if (element == null)
        {
            ReplayLogger.logMessage(GetName() + ": Could not find element!");
            return new Properties();
        }

        element.refresh();
		
		if(freeze)
			element.release();
		
		ReplayLogger.logReplay(element, GetName());
		return element.getProperties();
	}
}
