package com.garsavio.android.property;

import android.view.View;
import android.widget.Checkable;

import java.util.Properties;

/**
 * Check state of check boxes, radio buttons, toggles and checked text views.
 */
public class CheckableAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View v)
	{
		Properties p = new Properties();
		if (v instanceof Checkable)
			p.put("Checked", ((Checkable) v).isChecked());
		return p;
	}
}
