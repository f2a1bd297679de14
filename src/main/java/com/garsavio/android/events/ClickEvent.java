/*
 * Builds normal or long click events for replay. The element constructors record where on the
 * element the click landed and log the event. The id-path constructor records a centred click with
 * a screenshot of the root element and does not log. serialize writes the stored keys through the
 * EventWriter pattern.
 */
package com.garsavio.android.events;

import android.view.MotionEvent;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.AnchorPoint;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;

import java.io.IOException;

public class ClickEvent extends BaseEvent 
	implements com.garsavio.core.Message {
	
	public ClickEvent(UiElement element, MotionEvent motionEvent, boolean isLongClick){	
		// Views whose class name contains android.widget are recorded as clicked at "Center"; only
		// other views get a coordinate anchor from the motion event, so anchor is null exactly
		// when it goes unused.
		boolean isSystemWidget = element.getView().getClass().getName().contains("android.widget");
		
		// generate absolute coordinate point
		AnchorPoint anchor = isSystemWidget ? null : new AnchorPoint(motionEvent, element.getBounds());
		populate(element, isSystemWidget ? "Center" : anchor.toCoordinateString(), isLongClick);
	}
	
	public ClickEvent(UiElement element, boolean isLongClick){		
		populate(element, "Center", isLongClick);		
	}

	private void populate(UiElement element, String anchorPoint, boolean isLongClick) {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.CLICK_EVENT);
    	properties.put(EventFieldNames.ELEMENT, element.getId());
    	properties.put(ParamNames.LOCATION, anchorPoint);
    	properties.put(ParamNames.IS_LONG_CLICK, isLongClick);
    	// The screenshot key is added only when captureBytes returns a non-null array.
    	putScreenshot(element, ParamNames.SCREENSHOT);    	
    	
    	ReplayLogger.logEvent(element, this);
	}
	
	public ClickEvent(int idPath) {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.CLICK_EVENT);
    	properties.put(EventFieldNames.ELEMENT, idPath);
    	properties.put(ParamNames.LOCATION, "Center");
    	properties.put(ParamNames.IS_LONG_CLICK, false);
    	putScreenshot(GarsavioAndroidAutomation.getRootElement(), ParamNames.SCREENSHOT);    	
	}
	
	@Override
	public String serialize(EventWriter writer) throws IOException {
		return writer.CreatePattern(
				EventTypes.CLICK_EVENT, 
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.ELEMENT, 
				EventFieldNames.TREE,
				ParamNames.LOCATION,
				ParamNames.IS_LONG_CLICK,
				ParamNames.SCREENSHOT)
				.Apply(properties);		
	}
}
