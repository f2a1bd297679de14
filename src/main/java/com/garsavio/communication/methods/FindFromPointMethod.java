/*
 * Looks up the element at the screen point (x, y), given as two integers, and returns its
 * properties, or null if none lies there; the registry is used without a refresh.
 */
package com.garsavio.communication.methods;

import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class FindFromPointMethod extends ValidateableMethod implements RpcMethod
{
	ViewRegistry tree = null;
	
	public FindFromPointMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, Integer.class);
	}
	
	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		Validate(parameters);
		int x = (Integer)parameters.get(0);
		int y = (Integer)parameters.get(1);
		UiElement element = tree.findElementAt(x, y);
		return (element != null) ? element.getProperties() : null;		
	}
}
