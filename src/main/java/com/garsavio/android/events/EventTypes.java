/*
 * Values stored under the event-type key, and passed as the first argument of each serialize
 * pattern; the constructor only keeps the given owner.
 */
package com.garsavio.android.events;

public class EventTypes {
	final EventOwner owner;
	
	public EventTypes(EventOwner owner){
		this.owner = owner;		
	}
	
	public static final String TOUCH_EVENT = "EventTouch";
	public static final String SET_VALUE_EVENT = "EventSetValue";
	public static final String KEY_SEQUENCE_EVENT = "EventKeySequence";
	public static final String CLICK_EVENT = "EventClick";
	public static final String ACTION_EVENT = "EventAction";
	public static final String UI_TREE_REBUILD_EVENT = "EventUITreeRebuild";
	public static final String APP_STARTED_EVENT = "EventAppStarted";
}
