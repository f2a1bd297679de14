/*
 * Records that an attribute of an element was set to a value, together with a screenshot, for
 * replay. The element constructor logs the event to ReplayLogger. The id-path constructor instead
 * identifies the element by an integer path, screenshots the root element and does not log.
 */
package com.garsavio.android.events;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;

import java.io.IOException;

public class SetValueEvent extends BaseEvent 
	implements com.garsavio.core.Message {
	
	public SetValueEvent(UiElement element, String attributeName, Object attributeValue){
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.SET_VALUE_EVENT);
		properties.put(EventFieldNames.ELEMENT, element.getId());
		// Properties rejects null, so a null attributeValue or attributeName throws here.
		properties.put(ParamNames.VALUE, attributeValue);
		properties.put(ParamNames.ATTRIBUTE, attributeName);
		putScreenshot(element, ParamNames.SCREENSHOT);
		
		ReplayLogger.logEvent(element, this);
	}
	
	public SetValueEvent(int idPath, String attributeName, Object attributeValue) {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.SET_VALUE_EVENT);
		properties.put(EventFieldNames.ELEMENT, idPath);
		properties.put(ParamNames.VALUE, attributeValue);
		properties.put(ParamNames.ATTRIBUTE, attributeName);
		putScreenshot(GarsavioAndroidAutomation.getRootElement(), ParamNames.SCREENSHOT);
	}

	@Override
	public String serialize(EventWriter writer) throws IOException {
		return writer.CreatePattern(
				EventTypes.SET_VALUE_EVENT, 
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.ELEMENT, 
				EventFieldNames.TREE,
				ParamNames.VALUE,
				ParamNames.ATTRIBUTE,
				ParamNames.SCREENSHOT)
				.Apply(properties);		
	}
}
