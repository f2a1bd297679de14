/*
 * Key names shared by the event types; the owner field is only stored by the constructor, and the
 * constants are used statically.
 */
package com.garsavio.android.events;

public class EventFieldNames {
	final EventOwner owner;
	
	public EventFieldNames(EventOwner owner){
		this.owner = owner;
	}
	
	// common
	public static final String EVENT_TYPE = "EventType";
	
	public static final String TOUCH_TYPE = "TouchType";
	
	public static final String ELEMENT = "Element";
	
	public static final String TREE = "Tree";	

}
