/*
 * RPC method that answers a discovery query with a Properties map describing this device. It holds
 * the name, address and service port from saved settings, the build model and OS data, and this
 * program's version and platform. The call arguments are not used.
 */
package com.garsavio.discovery;

import android.content.Context;
import android.os.Build;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.device.VersionInfo;
import com.garsavio.settings.DeviceSettings;

import java.util.ArrayList;
import java.util.Properties;

public class DeviceInfoMethod extends ValidateableMethod
   implements RpcMethod
{
	Context context;
	
	public DeviceInfoMethod(Context context)
    {    
		this.context=context;    
    }
	
	@Override
	public Object Call(ArrayList args)
	{
    	// Reloaded on every call, so a saved change appears in the next reply; a missing settings
    	// file is first created with defaults.
    	DeviceSettings settings = DeviceSettings.load(context);
    	
    	Properties p = new Properties();
    	
        p.put("DeviceName", settings.deviceName);
        p.put("HostAddress", settings.getLocalAddress().getHostAddress());
        p.put("RxServicePort", settings.rxServicePort);
        
        p.put("Model", Build.MODEL);
    	p.put("Manufacturer", Build.MANUFACTURER);
    	p.put("OsVersionName", Build.VERSION.CODENAME);
    	p.put("OsVersionNumber", Build.VERSION.RELEASE);
    	
        p.put("RxVersion", VersionInfo.version);
    	p.put("RxPlatform", DiscoveryService.platform);
		
		return p;
	}
}
