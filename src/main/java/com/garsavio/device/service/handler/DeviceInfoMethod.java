/*
 * Returns whatever package ActivePackageHolder holds, which ApplicationStatusMethod sets on
 * started or running and clears on pause; the arguments are never read.
 */
package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.device.ActivePackageHolder;

import java.util.ArrayList;

public class DeviceInfoMethod extends ValidateableMethod implements RpcMethod {

	Context context;
	
	public DeviceInfoMethod(Context ctx) {
		this.context = ctx;				
	}

	@Override
	public Object Call(ArrayList data) {		
		return ActivePackageHolder.getActivePackage();
	}

}
