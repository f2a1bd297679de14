package com.garsavio.android.property;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garsavio.android.helpers.ViewTypes;

import java.util.Properties;

public class BasicViewAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View view)
	{
		// Add basic properties to the properties table
		Properties p = new Properties();

		p.put("Classname", view.getClass().getName());
		
		// Add a known control classname mapping
		String knownControlClass = ViewTypes.getMappedClassName(view);
		if (knownControlClass != null)
			p.put("KnownControlClass", knownControlClass);
			
		int left = 0;
		int top = 0;
		
		// Add the real coordinates as shown on screen			
		ViewParent parent = view.getParent();
		
		// The parent's scroll is subtracted, e.g. getTop 300 with parent scrollY 120 gives Top
		// 180. A parent that is not a ViewGroup adds no offset.
		if (parent instanceof ViewGroup)
		{
			left = -((ViewGroup)parent).getScrollX();
			top = -((ViewGroup)parent).getScrollY();
		}
		

		top += view.getTop();
		left += view.getLeft();

		p.put("Top", top);
		p.put("Left", left);
		p.put("Height", view.getHeight());
		p.put("Width", view.getWidth());
		// Raw View constant: 0 visible, 4 invisible, 8 gone.
		p.put("Visibility", view.getVisibility());
		
		// WebViewAdapter reports the scroll position of web views
		if(!(view instanceof android.webkit.WebView)) 
		{
			p.put("ScrollX", view.getScrollX());
			p.put("ScrollY", view.getScrollY());
		}
		
		
		// Add content description property only if it is set
		if (view.getContentDescription() != null && view.getContentDescription().length() > 0)
		{
			p.put("ContentDescription", view.getContentDescription().toString());
		}
		
		p.put("Enabled", view.isEnabled());	
		// Reflects only this view's own flag, not its ancestors'.
		p.put("Visible", view.getVisibility() == View.VISIBLE ? true : false);	
		
		return p;
	}
}
