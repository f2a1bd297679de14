/*
 * Reports a ResourceId such as "R.string.ok" for non-editable TextViews whose current text equals
 * a string resource. It builds a lazily loaded reverse map from resolved text to resource field
 * name, first from the framework string class and then from the app's.
 */
package com.garsavio.android.property;

import android.R;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.helpers.RClassLoader;
import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StringResourceAdapter implements PropertyAdapter
{
	static final String resourceType = "string";
	
	/**
	 * Lookup table that maps strings to their corresponding resource names
	 */
	static Map stringNames;

	public StringResourceAdapter()
	{
	}

	private void addStringNames(Class clazz, Activity activity)
	{
		for(Field field : clazz.getFields())
		{
			try
			{
				Object value = field.get(null);
				String name = field.getName();
				String s = activity.getString(((Integer)value).intValue());
				// Equal texts keep the name stored last, so an app string overrides a framework
				// string with the same text.
				stringNames.put(s, name);
			}
			catch (Exception ex)
			{
				ErrorLog.log(ex.getMessage(), 2);
			}
		}
	}
	
	/**
	 * Create the inverse lookup hashtable that returns the string id by using the string itself 
	 */
	private void loadStringNames()
	{
		// Assigned before loading, so a failed load is not retried and leaves the map partial or
		// empty.
		stringNames = new HashMap();
		try
		{
			Class rStringClass = R.string.class;
			Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();
			addStringNames(rStringClass, activity);
			Class rClass = RClassLoader.findRClass(activity, resourceType);
			
			if (rClass != null)
				addStringNames(rClass, activity);
			else
				ErrorLog.logMessage("Failed to load R.string class from package name.");
			
		}
		catch (Exception ex)
		{
			ErrorLog.log(ex.getMessage(), 2);
		}
	}
	
	@Override
	public Properties getProperties(View view)
	{
		Properties p = new Properties();
				
		if(stringNames == null) loadStringNames();
		
		// Editable text fields are skipped, so an EditText never gets a ResourceId here.
		if((view instanceof TextView) && !(view instanceof EditText))
		{
			String viewText = ((TextView)view).getText().toString();
			if(stringNames.containsKey(viewText))
			{
				String viewId = "R.string." + stringNames.get(viewText);
				p.put("ResourceId", viewId);
			}
		}

		return p;
	}
}
