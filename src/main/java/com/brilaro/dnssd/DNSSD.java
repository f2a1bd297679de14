package com.brilaro.dnssd;

import android.content.Context;

/**
 * This class represents the DNSSD API
 * 
 *
 */
public class DNSSD {
	/**
	 * Create a instance of the DNSSD_Scan class 
	 * 
	 * @param context android context: activity or application
	 * @return instance of class DNSSD_Scan
	 */
	public static DNSSD_Scan create(Context context) {
		// Returns a new daemon-backed scanner on each call, same as DNSSD_Scan.create.
		return new DNSSD_ScanImplApple(context);
	}
}
