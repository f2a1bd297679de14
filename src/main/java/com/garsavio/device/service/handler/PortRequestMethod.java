/*
 * Answers a port request. The single String argument is a package name, and the port
 * PortAssignment gives that package is logged and returned.
 */
package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.device.PortAssignment;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;

public class PortRequestMethod extends ValidateableMethod implements RpcMethod {

	Context context;
	
	public PortRequestMethod(Context ctx) {
		this.context = ctx;
		Contract(String.class);		
	}

	@Override
	public Object Call(ArrayList data) throws Exception {		
		Validate(data);
		String packageName = (String)data.get(0);
		// ApplicationStatusMethod calls assignPort too, for the port it puts into each status
		// event.
		int port = PortAssignment.assignPort(packageName);

		ErrorLog.log("Port request from " + packageName + " assigned " + port, 1);
		return port;
	}

}
