/*
 * Phase names for a touch sequence (start, move and end); the constructor only keeps the given
 * owner.
 */
package com.garsavio.android.events;

public class TouchTypes {
	final EventOwner owner;
	
	public TouchTypes(EventOwner owner){
		this.owner = owner;
	}
	
	public static final String TOUCH_START = "TouchStart";
	public static final String TOUCH_END = "TouchEnd";
	public static final String TOUCH_MOVE = "TouchMove";	
}
