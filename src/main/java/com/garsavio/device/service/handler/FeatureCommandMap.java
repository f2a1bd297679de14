/*
 * Maps command names to DeviceFeature values, such as getsms to LOG_SMS, and keeps the creating
 * InformationService in owner; looking up a name not in the map returns null.
 */
package com.garsavio.device.service.handler;

import java.util.HashMap;

class FeatureCommandMap extends HashMap {
	
	final InformationService owner;
	
	FeatureCommandMap(InformationService informationService){
		owner = informationService;
		this.put("getcalls", DeviceFeature.LOG_CALLS);
		this.put("getsms", DeviceFeature.LOG_SMS);
		this.put("getdeviceinfo", DeviceFeature.DEVICE_INFO);
		this.put("enablewifi", DeviceFeature.WIFI);
		this.put("getcontacts", DeviceFeature.LOG_CONTACTS);
		this.put("enablebluetooth", DeviceFeature.BLUETOOTH);
		this.put("mockgps", DeviceFeature.GPS);
	}

}
