/*
 * Property keys for event parameters; each event class stores only the subset its serialize
 * pattern lists, and PARAM0 and PARAM1 may be absent when the action passed null. The owner is
 * only stored.
 */
package com.garsavio.android.events;

public class ParamNames {
	final EventOwner owner;
	
	public ParamNames(EventOwner owner){
		this.owner = owner;
	}
	
	public static final String PARAM0 = "Param0";
	
	public static final String PARAM1 = "Param1";
	
	public static final String SCREENSHOT = "Screenshot";
	
	public static final String IS_LONG_CLICK = "IsLongClick";
	
	public static final String VALUE = "Value";
	
	public static final String KEY = "Key";
	
	public static final String LOCATION = "Location";
	
	public static final String ATTRIBUTE = "Attribute";
	
	public static final String ACTION_NAME = "ActionName";

	
}
