/*
 * Records a key press as a replay event, storing the key's name rather than its numeric code, then
 * logs it to ReplayLogger.
 */
package com.garsavio.android.events;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.ElementTracker;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;
import com.garsavio.util.KeyCodes;

import java.io.IOException;

public class KeySequenceEvent extends BaseEvent 
	implements com.garsavio.core.Message {
	
	public KeySequenceEvent(int keyCode) {
		// The element comes from the tracker, not from a parameter, so the event is tied to
		// whichever element is current at construction.
		UiElement element = ElementTracker.getCurrentElement();
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.KEY_SEQUENCE_EVENT);
		properties.put(EventFieldNames.ELEMENT, element.getId());
		properties.put(ParamNames.KEY, keyName(keyCode));
		ReplayLogger.logEvent(element, this);
	}
	
	@Override
	public String serialize(EventWriter writer) throws IOException {		
		return writer.CreatePattern(
				EventTypes.KEY_SEQUENCE_EVENT, 
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.ELEMENT, 
				EventFieldNames.TREE,
				ParamNames.KEY)
				.Apply(properties);		
	}
	
	final String keyName(int code){
		return KeyCodes.getKeycodeName(code);
	}
}
