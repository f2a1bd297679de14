/*
 * Holds one process-wide wake lock that keeps the device awake, and reports whether it is
 * charging. acquireWakeLock stores the lock in a static field, and releaseWakeLock releases it
 * only if it is still held; failures are logged, not thrown.
 */
package com.garsavio.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.garsavio.util.ErrorLog;

public class WakeLockHelper
{
	static PowerManager.WakeLock wakeLock;

	public static void releaseWakeLock()
	{
		try
		{
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
		}
		catch(Exception ex)
		{
			ErrorLog.logFailure("Failed to release wake lock.", ex);
		}
	}

	public static boolean isCharging(Context context)
	{
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Reads the sticky battery broadcast without a receiver; only AC or USB counts, so other
		// plug types and a missing extra (-1) give false.
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB));
	}

	public static void acquireWakeLock(Context context)
	{
		try
		{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RxWakeLock");
			wakeLock.acquire();
			// If the first lock type is not held after acquire, a second level is tried under the
			// same tag.
			if(!wakeLock.isHeld())
			{
				wakeLock = pm.newWakeLock(128, "RxWakeLock");
				wakeLock.acquire();
			}

			if(wakeLock.isHeld())
			{
				System.out.println("WAKELOCK");
			}
			else
			{
				ErrorLog.logError("Failed to aquire wake lock.");
			}
		}
		catch(Exception ex)
		{
			ErrorLog.logFailure("Failed to aquire wake lock.", ex);
		}
	}
}
