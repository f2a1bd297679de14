package com.garsavio.device.service;

import android.content.Context;

import com.garsavio.communication.MessageDispatchThread;
import com.garsavio.core.ClientSocket;
import com.garsavio.device.service.handler.ApplicationStatusMethod;
import com.garsavio.device.service.handler.DeviceInfoMethod;
import com.garsavio.device.service.handler.InformationService;
import com.garsavio.device.service.handler.OneWayMethod;
import com.garsavio.device.service.handler.PortRequestMethod;
import com.garsavio.device.service.handler.ReinstallAppMethod;

import java.util.UUID;

/**
 * Answers the calls of one instrumented app connected to the device service.
 */
public class DeviceServiceDispatchThread extends MessageDispatchThread
{
	public DeviceServiceDispatchThread(ClientSocket socket, UUID uuid, Context context)
	{
		super("DeviceServiceDispatchThread", socket, uuid);
		RegisterMethod(new ApplicationStatusMethod(context));
		RegisterMethod(new PortRequestMethod(context));
		RegisterMethod(new DeviceInfoMethod(context));
		RegisterMethod(new ReinstallAppMethod(context));
		RegisterMethod(new OneWayMethod(context));
		RegisterMethod(new InformationService(context));
	}
}
