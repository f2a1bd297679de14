package com.garsavio.android.property;

import android.view.View;
import android.widget.ProgressBar;

import java.util.Properties;

/**
 * Progress and maximum of progress bars and seek bars.
 */
public class ProgressAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View v)
	{
		Properties p = new Properties();
		if (v instanceof ProgressBar)
		{
			ProgressBar bar = (ProgressBar) v;
			p.put("Progress", bar.getProgress());
			p.put("Max", bar.getMax());
			p.put("Indeterminate", bar.isIndeterminate());
		}
		return p;
	}
}
