/*
 * For a Switch on API 14 or later, reports CheckState as the label for the current state.
 */
package com.garsavio.android.property;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.Switch;

import java.util.Properties;

public class SwitchAdapter implements PropertyAdapter {

	@TargetApi(14)
	@Override
	public Properties getProperties(View v) {
		
		Properties p = new Properties();

		if (Build.VERSION.SDK_INT >= 14	&& v instanceof Switch)
		{
			Switch c = (Switch) v;
			// Stays empty when the label for the current state is null.
			CharSequence result = "";
			
			if (c.isChecked())
			{
				if(c.getTextOn() != null) 
				{
					result = c.getTextOn();
				}
			}
			else
			{	
				if(c.getTextOff() != null)
				{
					result = c.getTextOff();
				}
			}
			
			p.put("CheckState", result);
		}
		return p;
	}

}
