package com.garsavio.device;

import java.util.Calendar;

/**
 * 
 * Representation of call log information as it is stored on an Android device.
 *
 */
public class CallLogEntry {
	public Calendar date;
	public String phoneNumber;
	/**
	 * Holds milliseconds. For example, 90 seconds is stored as 90000.
	 */
	public int duration;
	public String callId;
	public String callType;

	private static final int MILLIS_PER_SECOND = 1000;

	//	takes the duration in seconds and stores it in milliseconds
	public void setDuration(int secondsDuration)
	{
		this.duration = secondsDuration * MILLIS_PER_SECOND;
	}
}
