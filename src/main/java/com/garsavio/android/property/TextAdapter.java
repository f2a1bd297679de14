package com.garsavio.android.property;

import android.view.View;
import android.widget.TextView;

import java.util.Properties;

/**
 * Text and hint of text views, buttons and edit fields.
 */
public class TextAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View v)
	{
		Properties p = new Properties();
		if (v instanceof TextView)
		{
			TextView t = (TextView) v;
			p.put("Text", t.getText() == null ? "" : t.getText().toString());
			if (t.getHint() != null)
				p.put("Hint", t.getHint().toString());
		}
		return p;
	}
}
