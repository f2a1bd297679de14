package com.garsavio.android.property;

import android.app.Activity;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.helpers.RClassLoader;
import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Registered property adapter, that is used to add the resource id name of a view
 * to the properties table
 */
public class ResourceIdAdapter implements PropertyAdapter
{
	static final String resourceType = "id";
	/** Lookup table that maps resource ids to their corresponding identifier from the R.id classes */
	static Map idNames;

	public ResourceIdAdapter()
	{
	}
	
	/**
	 * Create the lookup hashtable that returns the id name by using the id value
	 */
	private void loadIdNames()
	{
		// Assigned before filling, so a failed or partial load is kept and never retried.
		idNames = new HashMap();
		try
		{
			Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();
			// Framework ids go in first. An app id with the same value replaces the framework
			// name.
			collectIds(android.R.id.class);						
			Class rClass = RClassLoader.findRClass(activity, resourceType);
			if (rClass != null) collectIds(rClass);
			else ErrorLog.logMessage("Failed to load R.id class from package name.");
			
		}
		catch (Exception ex)
		{
			ErrorLog.log(ex.getMessage(), 2);
		}
	}

	private void collectIds(Class clazz)
	{		
		for(Field field : clazz.getFields())
		{
			try
			{
				// Fields that fail the Integer cast are logged and skipped one by one.
				Object value = field.get(null);
				idNames.put((Integer)value, field.getName());
			}
			catch (Exception ex)
			{
				ErrorLog.log(ex.getMessage(), 2);
			}
			
		}
		
	}

	@Override
	public Properties getProperties(View view)
	{
		Properties p = new Properties();
				
		if(idNames == null) loadIdNames();
		
		// getId() is boxed to Integer to match the map keys. A view whose id is not in the table
		// gets no RId.
		if(idNames.containsKey(view.getId()))
		{			
			String idName = (String) idNames.get(view.getId());
			p.put("RId", idName);
		}
			
		return p;		
	}
}
