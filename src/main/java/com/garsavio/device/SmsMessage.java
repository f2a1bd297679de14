package com.garsavio.device;

import java.util.Calendar;

/**
 * 
 * Representation of SMS content information as it is stored on an Android device.
 *
 */
public class SmsMessage {

	public int messageId;
	/**
	 * Built from the provider's epoch-millisecond date.
	 */
	public Calendar date;
	public int threadId;
	public String address;
	public int personId;
	public String body;

}
