/*
 * An RPC method that IsOneWay reports as one-way; Call does nothing and returns null, and the
 * context is not kept.
 */
package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class OneWayMethod extends ValidateableMethod implements RpcMethod {

	public OneWayMethod(Context context) {
	}
	
	@Override
	public boolean IsOneWay(){
		return true;
	}

	@Override
	public Object Call(ArrayList arguments) {
		return null;
	}
}
