/*
 * Reads an automation identifier for a view and reports it as properties, trying two sources in
 * turn. It first tries to find an int field named RxAutomationId in the app's id resource class
 * and read the view's tag stored under that key. If that yields a String, it becomes
 * AccessibilityLabel alone. Otherwise the plain view tag is used when it starts with
 * "RxAutomationId:", and the rest fills both AccessibilityLabel and AccessibilityId.
 */
package com.garsavio.android.property;

import android.app.Activity;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.helpers.RClassLoader;
import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.util.Properties;

public class AccessibilityIdAdapter implements PropertyAdapter {

	private static final String automationIdKey = "RxAutomationId";
	private static final String accessibilityLabelKey = "AccessibilityLabel";
	private static final String accessibilityIdKey = "AccessibilityId";
	private static final int defaultTagKey = 0;
	/**
	 * Shared by all instances and holds 0 until findTagKey stores the resource field's value.
	 */
	private static int tagKey = defaultTagKey;
	private static boolean tagKeyLookupPending = true;
	
	private boolean resolveTagKey()
	{
		try
		{
			Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();
			Class rClass = RClassLoader.findRClass(activity, ResourceIdAdapter.resourceType);
			
			if (rClass != null)
			{
				return findTagKey(rClass);
			}
		}
		catch (Exception e)
		{}
		return false;
	}

	private boolean findTagKey(Class rClass) {
		for(Field field : rClass.getFields())
		{
			try
			{
				if(field.getName().equals(automationIdKey))
				{
					tagKey  = (Integer)field.get(null);
					return true;
				}
				
			}
			catch (Exception ex)
			{
				ErrorLog.logException(ex);
			}
			
		}
		
		return false;
	}

	@Override
	public Properties getProperties(View view) {

		Properties p = new Properties();

		try {
			// The lookup runs once: a failed lookup sets the flag false for good and skips the
			// keyed tag from then on, while a success keeps it true and tagKey non-zero.
			if(tagKeyLookupPending && tagKey == defaultTagKey)
			{
				tagKeyLookupPending = resolveTagKey();
			}
				
			if(tagKeyLookupPending)
			{
				Object tag = view.getTag(tagKey);
								
				if (tag != null)
				{
					if (tag instanceof String)
					{
						String s = (String) tag;
						p.put(accessibilityLabelKey, s);
						return p;
					}
				}
			}
			
			// Fall back to a plain tag string prefixed with "RxAutomationId:"
			Object tag = view.getTag();
			
			if (tag != null)
			{
				if (tag instanceof String)
				{
					String s = (String) tag;

					// For example, the tag "RxAutomationId:loginButton" gives "loginButton" for
					// both properties, while a tag without the prefix adds nothing.
					if (s.startsWith(automationIdKey + ":"))
					{
						s = s.replace(automationIdKey + ":", "");
						p.put(accessibilityLabelKey, s);
						p.put(accessibilityIdKey, s);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.logException(e);
		} catch (Throwable e) {
		}

		return p;
	}
}
