package com.garsavio.device;

import java.util.ArrayList;

/**
 * 
 * Representation of the data that is read when calling getDeviceInfo.
 *
 */
public class DeviceInfo
{
	/**
	 * A field whose read fails keeps its default: false for booleans, "(Unknown)" for strings, an
	 * empty list for ipAddresses.
	 */
	public boolean airplaneModeOn;
	public boolean wifiEnabled;
	public boolean bluetoothOn;
	public boolean gpsEnabled;
	public boolean charging;
	public boolean acPowered;
	public boolean usbPowered;
	/**
	 * Percentage computed as level / scale × 100.
	 */
	public float batteryLevel;
	public String ssid = "(Unknown)";
	public String bssid = "(Unknown)";
	public String macAddress = "(Unknown)";
	public ArrayList ipAddresses = new ArrayList();
	public String brand = "(Unknown)";
	public String manufacturer = "(Unknown)";
	public String fingerprint = "(Unknown)";
	public String model = "(Unknown)";
	public String osRelease = "(Unknown)";
	public String sdkVersion = "(Unknown)";
}
