/*
 * Replays a single touch on a registered UI element. Argument 0 is the element id, argument 1 an
 * anchor string and argument 2 the touch action name. After refreshing the ViewRegistry, it looks
 * up the element and turns the element's bounds and the anchor into a point with AnchorPoint. It
 * then builds a MotionEvent at that point and injects it into the element. A missing element is
 * logged as an error, and the call still returns null.
 */
package com.garsavio.communication.methods;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.garsavio.core.RpcMethod;
import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.helpers.AnchorPoint;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class ReplayTouchMethod extends ValidateableMethod implements RpcMethod {

	/**
	 * The values 0, 1 and 2 equal MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE, so a parsed
	 * type passes straight to MotionEvent.obtain.
	 */
	private static final int TOUCH_END_TYPE = 1;
	private static final int TOUCH_CANCEL_TYPE = 3;
	private static final int TOUCH_START_TYPE = 0;
	private static final int TOUCH_MOVE_TYPE = 2;
	private static final String TOUCH_START_ACTION = "touchstart";
	private static final String TOUCH_END_ACTION = "touchend";

	private ViewRegistry viewRegistry;
	
	private int parseTouchAction(String touchAction) {
		if (touchAction.equalsIgnoreCase(TOUCH_START_ACTION)) {
			return TOUCH_START_TYPE;
		} else if (touchAction.equalsIgnoreCase(TOUCH_END_ACTION)) {
			return TOUCH_END_TYPE;
		} else {
			// Names are compared ignoring case, and any other name becomes a move: "TouchEnd"
			// gives 1, while "drag" or "" gives 2.
			return TOUCH_MOVE_TYPE;
		}
	}

	public ReplayTouchMethod(ViewRegistry viewRegistry) {
		this.viewRegistry = viewRegistry;
		Contract(Integer.class, String.class, String.class);
	}

	@Override
	public Object Call(ArrayList data) {
		super.Validate(data);

		// One uptime value serves as both down time and event time, so every injected event starts
		// and happens at the same moment.
		long now = SystemClock.uptimeMillis();
		
		String touchAction = (String) data.get(2);
		int action = parseTouchAction(touchAction);

		int elementId = (Integer) data.get(0);
		String anchor = (String) data.get(1);

		// Refreshing before the lookup makes the id resolve against the current views.
		viewRegistry.refresh();
		UiElement element = viewRegistry.getElement(elementId);
		if (element != null) {
			AnchorPoint point = new AnchorPoint(element.getBounds(), anchor);
			MotionEvent event = MotionEvent.obtain(now, now, action,
					point.getX(), point.getY(), 0);
			element.injectEvent(event);
			ReplayLogger.logReplay(element, GetName());
		} else {
			ReplayLogger.logError(GetName() + ": Could not find element!");
		}

		return null;
	}

}
