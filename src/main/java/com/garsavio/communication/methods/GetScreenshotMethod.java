/*
 * Captures the element with the given ID as image bytes, using a format extension string and an
 * integer quality from the call, and returns them. An unknown ID gives null.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class GetScreenshotMethod extends ValidateableMethod implements RpcMethod
{

	private ViewRegistry tree;
	
	public GetScreenshotMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, String.class, Integer.class);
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
        
		String extension = (String)parameters.get(1);
		Integer quality = (Integer)parameters.get(2);
		
		// The replay is logged before capturing, so it is recorded even if captureBytes fails.
		ReplayLogger.logReplay(element, GetName());
		
		byte[] bytes = element.captureBytes(extension, quality, true);
		return bytes;
	}

}
