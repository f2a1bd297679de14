/*
 * Signals that the UI tree was rebuilt; it carries only its type and the hierarchy captured by the
 * base constructor, and is logged without an element.
 */
package com.garsavio.android.events;

import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.EventWriter;

import java.io.IOException;

public class UITreeRebuildEvent extends BaseEvent 
	implements com.garsavio.core.Message{
	
	public UITreeRebuildEvent() {
		properties.put(EventFieldNames.EVENT_TYPE, EventTypes.UI_TREE_REBUILD_EVENT);
		
		// log message immediately
		ReplayLogger.logEvent(null, this);
	}

	@Override
	public String serialize(EventWriter writer) throws IOException {
		return writer.CreatePattern(
				EventTypes.UI_TREE_REBUILD_EVENT,
				EventFieldNames.EVENT_TYPE, 
				EventFieldNames.TREE)
				.Apply(properties);
	}
}
