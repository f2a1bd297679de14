/*
 * Records a named action on a UI element as a replay event. The constructor fills the shared
 * properties with the type, the element id, the action name and any non-null parameters, then
 * hands the event to ReplayLogger. The screenshot is taken only when serialize runs, just before
 * the keys are written through the EventWriter pattern.
 */
package com.garsavio.android.events;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;

import java.io.IOException;

public class ActionEvent2 extends BaseEvent 
	implements com.garsavio.core.Message {

	/**
	 * Kept so that serialize can capture the element's screenshot later, not at construction.
	 */
	private UiElement element;
	
	public ActionEvent2(UiElement element, String actionName, Object param0, Object param1) {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.ACTION_EVENT);
		properties.put(EventFieldNames.ELEMENT, element.getId());
		properties.put(ParamNames.ACTION_NAME, actionName);
		
		// A null parameter is skipped rather than stored, so its key is simply absent from the
		// event.
		if (param0 != null)
			properties.put(ParamNames.PARAM0, param0);
		
		if (param1 != null)
			properties.put(ParamNames.PARAM1, param1);
		
		this.element = element;
		
		ReplayLogger.logEvent(element, this);
	}
	
	private void attachScreenshot(){
		try{
			byte[] bytes = element.captureBytes("png", 90, false);
			if (bytes != null){				
				properties.put(ParamNames.SCREENSHOT, bytes);
			}
		}catch (Exception e){
			ReplayLogger.logError("Failed to retrieve schreenshot for element.", e);
			// Properties rejects null values, so drop any screenshot instead
			properties.remove(ParamNames.SCREENSHOT);
		}
	}
	
	@Override
	public String serialize(EventWriter writer) throws IOException {
		attachScreenshot();
		return writer.CreatePattern(
				EventTypes.ACTION_EVENT, 
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.ELEMENT, 
				EventFieldNames.TREE,
				ParamNames.ACTION_NAME,
				ParamNames.PARAM0,
				ParamNames.PARAM1,
				ParamNames.SCREENSHOT)
				.Apply(properties);		
	}
}
