package com.garsavio.android.property;

import android.view.View;

import java.util.Properties;

/**
 * The tag an app set on a view, as text.
 */
public class CustomPropertyAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View v)
	{
		Properties p = new Properties();
		Object tag = v.getTag();
		if (tag != null)
			p.put("Tag", tag.toString());
		return p;
	}
}
