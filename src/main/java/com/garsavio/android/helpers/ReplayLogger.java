/*
 * Prints replay trace lines to standard output, naming the target element only by its runtime
 * class's simple name, or null when there is none. Example: replaying click on a Button prints EV:
 * Replay click followed by Button. Other logging calls, such as logMessage, come from ErrorLog.
 */
package com.garsavio.android.helpers;

import com.garsavio.android.UiElement;
import com.garsavio.android.events.BaseEvent;
import com.garsavio.util.ErrorLog;

import java.util.Properties;

public class ReplayLogger extends ErrorLog {
	
	private static String formatProperties(Properties props) {
		return props.toString();
	}
	
	public static void logEvent(UiElement toUse, BaseEvent event) {
	}
	
	public static void logReplay(UiElement element, String eventName) {
		System.out.println("EV: Replay " + eventName + "   " + describeElement(element));
	}

	private static String describeElement(UiElement element) {
		if (element == null) {
			return "null";
		}
		return element.getClass().getSimpleName();
	}
}
