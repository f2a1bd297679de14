/*
 * Records one touch phase on an element for replay. The location is the motion event converted by
 * AnchorPoint against the element's bounds, and the phase name goes under the touch-type key. The
 * event is logged on construction, and serialize writes these keys together with the tree.
 */
package com.garsavio.android.events;

import android.view.MotionEvent;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.AnchorPoint;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;

import java.io.IOException;

public class TouchEvent extends BaseEvent 
	implements com.garsavio.core.Message {
	
	public TouchEvent(String eventTypeName, UiElement element, MotionEvent motionEvent) {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.TOUCH_EVENT);
		properties.put(EventFieldNames.ELEMENT, element.getId());		
		properties.put(ParamNames.LOCATION, new AnchorPoint(motionEvent, element.getBounds()).toCoordinateString());		
		// Stored as given, with no check against TouchTypes.
		properties.put(EventFieldNames.TOUCH_TYPE, eventTypeName);
		
		ReplayLogger.logEvent(element, this);		
	}

	@Override
	public String serialize(EventWriter writer) throws IOException {		
		return writer.CreatePattern(
				EventTypes.TOUCH_EVENT, 
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.ELEMENT, 
				EventFieldNames.TREE,
				ParamNames.LOCATION,
				EventFieldNames.TOUCH_TYPE)
				.Apply(properties);		
	}
}
