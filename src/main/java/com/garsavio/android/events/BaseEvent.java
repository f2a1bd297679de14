/*
 * Shared base for the events: holds the key/value properties that subclasses fill and serialize,
 * and on construction tries to store the current UI hierarchy under the tree key.
 */
package com.garsavio.android.events;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.communication.methods.GetFullHierachyMethod;

import java.util.Properties;

public class BaseEvent 
	implements com.garsavio.core.Event {

	public Properties properties = new Properties();
	
	BaseEvent(){
		GetFullHierachyMethod method = new GetFullHierachyMethod(GarsavioAndroidAutomation.getInstance());
		// Runs before any subclass constructor body; if fetching the hierarchy fails, the error is
		// logged and the tree key is absent.
		try {
			properties.put(EventFieldNames.TREE, method.getHierarchy());
		} catch (Exception e) { com.garsavio.util.ErrorLog.log(e); }
	}
	
	protected void putScreenshot(UiElement element, String propertyName){
    	
		byte[] bytes = element.captureBytes("png", 90, false);
    	
		if (bytes != null)
			properties.put(propertyName, bytes);
		
	}	

	@Override
	public Properties getProperties() {
		
		return properties;
	}
}
