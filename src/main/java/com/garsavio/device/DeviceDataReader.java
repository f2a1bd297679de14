package com.garsavio.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.garsavio.util.ErrorLog;
import com.garsavio.util.TaskRunner;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * Static helpers that read device state and switch radios. Each read step catches its own failure,
 * so getDeviceInfo still returns a DeviceInfo, with the defaults left in any fields that failed.
 */
public class DeviceDataReader {
	private static final String UNKNOWN_VALUE = "(Unknown)";
	private static final String EMPTY_STRING = "";
	
	private static CallLogObserver callLogObserver;

	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_URI = Uri.withAppendedPath(SMS_URI, "inbox");

	// Reads inbox SMS messages, newest first; optionally only unread ones and without the given thread
	public static ArrayList querySms(Context context, long skipThreadId, boolean deleteRead) {

		// With deleteRead only unread rows match, and the thread filter is ANDed on. For example,
		// deleteRead true and skipThreadId 7 give "read = 0 AND thread_id != 7". An id of zero or
		// below adds no thread filter.
		String comparison = "read" + " = 0";
		String selection = deleteRead ? comparison : null;
		// Exclude the given thread if requested
		if (skipThreadId > 0) {
			selection = selection != null ? (selection + " AND thread_id != " + skipThreadId) : ("thread_id != " + skipThreadId);
		}

		Cursor c = context.getContentResolver().query(SMS_INBOX_URI,
				new String[] { "_id", "thread_id", "address", "person", "date", "body" }, selection, null, "date DESC");

		ArrayList messages = new ArrayList();

		// The finally closes the cursor even when a column read throws partway through.
		try {
			while (c.moveToNext()) {

				SmsMessage message = new SmsMessage();

				// Indexes follow the projection order: 0 _id, 1 thread_id, 2 address, 3 person, 4
				// date, 5 body.
				message.messageId = c.getInt(0);
				message.threadId = c.getInt(1);
				message.address = c.getString(2);
				message.personId = c.getInt(3);
				// The provider stores the date as epoch milliseconds.
				long rawMilliseconds = c.getLong(4);

				message.date = Calendar.getInstance();
				message.date.setTime(new Date(rawMilliseconds));

				message.body = c.getString(5);

				messages.add(message);

			}
		} finally {
			c.close();
		}
		
		return messages;
	}

	private static void readBrandInfo(DeviceInfo deviceInfo) {
		try {
			deviceInfo.brand = Build.BRAND;
			deviceInfo.manufacturer = Build.MANUFACTURER;
			deviceInfo.fingerprint = Build.FINGERPRINT;
			deviceInfo.model = Build.MODEL;
			deviceInfo.osRelease = Build.VERSION.RELEASE;
			deviceInfo.sdkVersion = Build.VERSION.SDK;

		} catch (Exception e) {
			ErrorLog.log("Failed to read brand info from device.", e);
		}
	}
	
	private static void readBatteryInfo(DeviceInfo deviceInfo, Context context) {
		try {
			// With a null receiver this only returns the last sticky battery broadcast and
			// registers nothing.
			Intent batteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging.
			deviceInfo.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			int chargePlug = batteryInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// A missing plug extra reads as -1, so both flags stay false. Any plug type other than
			// USB or AC also leaves both false.
			deviceInfo.usbPowered = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			deviceInfo.acPowered = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			// Floats keep the division from truncating. For example, level 3200 over scale 4000
			// gives 80.0.
			float rawLevel = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			float scale = batteryInfo.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			deviceInfo.batteryLevel = rawLevel / scale * 100f;
		} catch (Exception e) {
			ErrorLog.log("Failed to read battery info for device.", e);
		}
	}

	/**
	 * Calls enable or disable only when the current state differs from the requested one.
	 */
	public static void setBluetoothEnabled(Boolean enable, Context context) {
		// We are getting the BluetoothAdapter for device
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// We are getting if the bluetooth is enabled
		boolean enabled = adapter.isEnabled();

		// If we enable the bluetooth and it is disable then we enable it
		if (enable && !enabled) {
			adapter.enable();
		}

		// If we disable it and it is enabled then we disable it
		if (!enable && enabled) {
			adapter.disable();
		}
	}

	/**
	 * The string "off", in any case, stops the mock service. Two Doubles are taken as latitude and
	 * longitude, the second arriving in the speed parameter. Any other string returns without
	 * doing anything.
	 */
	public static void applyFakeGps(Object coordinatesOrOff, Object speed, Context mContext) throws Exception{
		if (coordinatesOrOff instanceof String){
			if ("off".equals(((String)coordinatesOrOff).toLowerCase())){
				MockGpsService service = MockGpsService.getInstance(mContext);
				service.stop();
				return;
			}	
		}
		else if (coordinatesOrOff instanceof Double && speed instanceof Double){
			double latitude = (Double)coordinatesOrOff;
			double longitude = (Double)speed;
			MockGpsService service = MockGpsService.getInstance(mContext);
			service.setCoordinates(latitude, longitude);
			return;
		}
		else {
			throw new Exception("Invalid parameters for call fakeGPS");
		}
	}
	
	/**
	 * The delay rules for the toggle are in WifiToggleTask.run.
	 */
	public static void scheduleWifiToggle(boolean enable, int seconds, Context context) {
		TaskRunner.run(new WifiToggleTask(enable, seconds, context));
	}

	
	private static void readWifiInfo(DeviceInfo deviceInfo, Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			// A null SSID or BSSID becomes "(Unknown)". The MAC address is stored exactly as
			// returned.
			deviceInfo.ssid = wifiInfo.getSSID() != null ? wifiInfo.getSSID() : UNKNOWN_VALUE;
			deviceInfo.bssid = wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : UNKNOWN_VALUE;
			deviceInfo.macAddress = wifiInfo.getMacAddress();
			// An exception in an earlier line skips these assignments, and the fields keep their
			// defaults.
			deviceInfo.ipAddresses = getIpAddresses();
			deviceInfo.wifiEnabled = isWifiEnabled2(context);

		} catch (Exception e) {
			ErrorLog.log("Failed to read WiFi info for device.", e);
		}
	}

	public static ArrayList getIpAddresses() {
		ArrayList list = new ArrayList();
		try {
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI
					.hasMoreElements();) {
				NetworkInterface netI = enNetI.nextElement();
				for (Enumeration enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length < 6) {
						list.add(inetAddress.getHostName() + ":" + inetAddress.getHostAddress());
					}
				}
			}
		} catch (SocketException ex) {
			// On a SocketException the addresses collected so far are returned.
			ErrorLog.log(ex);
		}
		return list;
	}

	private static void readProviderInfo(DeviceInfo deviceInfo, Context context) {
		try {
			deviceInfo.bluetoothOn = isBluetoothOn(context);
			deviceInfo.airplaneModeOn = isAirplaneModeOn(context);
			deviceInfo.gpsEnabled = isGpsEnabled(context);
		} catch (Exception e) {
			ErrorLog.log("Failed to read provider info from device.", e);
		}
	}
	
	public static ArrayList getSmsMessages(Context context) {
		// -1 and false mean no thread filter and no read filter, so all inbox messages are
		// returned.
		return querySms(context, -1, false);
	}

	public static Object getDeviceInfo(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo();
		readBatteryInfo(deviceInfo, context);
		readWifiInfo(deviceInfo, context);
		readBrandInfo(deviceInfo);
		readProviderInfo(deviceInfo, context);
		return deviceInfo;
	}
	
	/**
	 * Returns whether airplane mode is enabled.
	 * @param context
	 * @return Whether airplane mode is enabled.
	 */
	private static boolean isAirplaneModeOn(Context context) {
		// The default 0 makes a missing setting read as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Returns whether bluetooth is enabled.
	 * @param context
	 * @return Whether bluetooth is enabled.
	 */
	private static boolean isBluetoothOn(Context context) {
		// The default 0 makes a missing setting read as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0) != 0;
	}

	/**
	 * Returns whether WiFi is enabled.
	 * @param context
	 * @return Whether WiFi is enabled.
	 */
	@SuppressWarnings("unused")
	private static boolean isWifiOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_ON, 0) != 0;
	}
	
	/**
	 * Currently unused.
	 * @param context
	 * @return The "cell" system setting.
	 */
	@SuppressWarnings("unused")
	private static String getCellSetting(Context context) {
		return Settings.System.getString(context.getContentResolver(), "cell"); 
	}
	
	/**
	 * Currently unused.
	 * @param context
	 * @return The "wifi" system setting.
	 */
	private static String getWifiSetting(Context context) {
		return Settings.System.getString(context.getContentResolver(), "wifi"); 
	}

	private static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);	
	}

	public static void enableGps(Context context) {
	    // Announces GPS as enabled, then sends the settings widget broadcast only if the allowed
	    // providers do not already include gps.
	    Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");    
	    intent.putExtra("enabled", true);
	    context.sendBroadcast(intent);
		    
		String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if(!provider.contains("gps")){ //if gps is disabled
		    final Intent poke = new Intent();
		    poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
		    poke.setData(Uri.parse("3"));
		    context.sendBroadcast(poke);
		}
	}
	
	public static void disableGps(Context context) {

		// This is the same widget broadcast that enableGps sends, so it is sent only while the
		// allowed providers include gps.
		String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if(provider.contains("gps")){ //if gps is enabled
		    final Intent poke = new Intent();
		    poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
		    poke.setData(Uri.parse("3"));
		    context.sendBroadcast(poke);
		}
	}

	public static boolean isWifiEnabled2(Context context) {
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifimanager.isWifiEnabled();
	}
	
	public static void registerCallLogObserver(Context context)
    { 
	  // A main-looper handler makes observer callbacks run on the main thread.
	  Handler handler = new Handler( Looper.getMainLooper()); 
	  
      Uri strings = android.provider.CallLog.Calls.CONTENT_URI;
      System.out.println("PhoneService: The Encoded path of the media Uri is " + strings.getEncodedPath());
	  callLogObserver = new CallLogObserver(context, handler ); 
	  // With notifyForDescendants false, only changes reported for this exact URI reach the
	  // observer.
	  context.getContentResolver().registerContentObserver(strings, false, callLogObserver); 
	}
	
	public static ArrayList getCallLog(Context context)
    { 
       String[] projection = new String[] {
        android.provider.CallLog.Calls._ID,
        android.provider.CallLog.Calls.NUMBER,
        android.provider.CallLog.Calls.DATE,
        android.provider.CallLog.Calls.DURATION,
        android.provider.CallLog.Calls.TYPE };

       // Rows come newest first.
       Cursor cur = context.getContentResolver().query(Uri
        .parse("content://call_log/calls"), projection, null, null,
        android.provider.CallLog.Calls.DATE + " DESC");
       
       ArrayList result = new ArrayList();
       
       while (cur.moveToNext()) {
           CallLogEntry callData = new CallLogEntry();
           
           callData.date = Calendar.getInstance();
           // Columns are looked up by name, so their order in the projection does not matter.
           long rawDate = cur.getLong(cur.getColumnIndex(android.provider.CallLog.Calls.DATE));
           callData.date.setTime(new Date(rawDate));
           callData.phoneNumber = cur.getString( cur.getColumnIndex(android.provider.CallLog.Calls.NUMBER) );
           callData.callId = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls._ID));
           
           int typeId = cur.getInt(cur.getColumnIndex(android.provider.CallLog.Calls.TYPE));
           // Any type value other than 1, 2 or 3 stays "unknown".
           callData.callType = "unknown";
           if(typeId == 1) callData.callType = "incoming";
           if(typeId == 2) callData.callType = "outgoing";
           if(typeId == 3) callData.callType = "missed";
           
           int durationInSeconds =  cur.getInt(cur.getColumnIndex(android.provider.CallLog.Calls.DURATION));
           // setDuration stores the duration in milliseconds.
           callData.setDuration(durationInSeconds);
           
           result.add(callData);
        }       
        
       return result;
    }
	
	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 × 1024, so the result is in MiB, rounded down. For example, 1610612736
		// bytes gives 1536.
		long availableMegs = mi.availMem / 1048576L;
		
		System.out.println("MEMORY AVAILABLE: " + availableMegs);
		return availableMegs;
	}

	public static ArrayList getContacts(Context context) {
		ArrayList contacts = new ArrayList();
		// A null projection returns every contact column.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		
		while (cursor.moveToNext()) {
			// A failure on one contact is logged, that contact is skipped, and the loop goes on.
			try {
				Contact mContact = new Contact();
				mContact.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				mContact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	
				// Retrieve phones for this contact
				Cursor pcursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mContact.contactId, null, null);
	
				// Go through the phones for this
				// contact and set home, mobile, and work phones
				while (pcursor.moveToNext()) {
					String phoneNumber = pcursor.getString(pcursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int phoneType = pcursor.getInt(pcursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// When a contact has several numbers of the same type, the last one read wins.
					// Other phone types are ignored.
					switch (phoneType) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						mContact.homePhone = phoneNumber;
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						mContact.mobilePhone = phoneNumber;
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						mContact.workPhone = phoneNumber;
						break;
					}
				}
				pcursor.close();
	
				// Retrieve the email for this contact
				String emailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
				String[] emailWhereParams = new String[] { mContact.contactId };
				Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null, emailWhere, emailWhereParams, null);
				// Only the first email row is kept.
				if (emailCursor.moveToNext()) {
					mContact.email = emailCursor.getString(emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emailCursor.close();
				System.out.println(mContact.describe());
				contacts.add(mContact);
			}
			catch (Exception e) {
				ErrorLog.log(e);
			}
		}
		cursor.close();
		return contacts;
	}
}
