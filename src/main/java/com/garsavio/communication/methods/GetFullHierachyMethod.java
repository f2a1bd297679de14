package com.garsavio.communication.methods;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.core.RpcMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The whole element tree in one value: each element's properties, with its children's under
 * "Children".
 */
public class GetFullHierachyMethod extends ValidateableMethod implements RpcMethod
{
	private final GarsavioAndroidAutomation automation;

	public GetFullHierachyMethod(GarsavioAndroidAutomation automation)
	{
		this.automation = automation;
	}

	@Override
	public Object Call(ArrayList<Object> parameters)
	{
		return getHierarchy();
	}

	public Properties getHierarchy()
	{
		return describe(automation.getViewRegistry().getElementTree());
	}

	private Properties describe(UiElement element)
	{
		element.refresh();
		Properties p = new Properties();
		p.putAll(element.getProperties());
		List<Properties> children = new ArrayList<Properties>();
		for (Object child : element.getChildren())
			children.add(describe((UiElement) child));
		p.put("Children", children);
		return p;
	}
}
