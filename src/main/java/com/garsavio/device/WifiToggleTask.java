package com.garsavio.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garsavio.util.ThreadUtil;

public class WifiToggleTask implements Runnable {

	boolean enabled;
	int delaySeconds;
	Context context;
	
	public WifiToggleTask(boolean enabled, int delaySeconds, Context context) {
		this.enabled = enabled;
		this.delaySeconds = delaySeconds;
		this.context = context;
	}
	
	@Override
	public void run()
	{					 
		// A zero delay changes nothing. A positive delay sets the state, waits via
		// ThreadUtil.sleep, then switches to the opposite state.
		if (delaySeconds == 0)
			return;
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enabled);

		// A negative delay leaves WiFi in the new state
		if (delaySeconds >= 0) {
			ThreadUtil.sleep(delaySeconds);
			wifiManager.setWifiEnabled(!enabled);
		}
	}
}
