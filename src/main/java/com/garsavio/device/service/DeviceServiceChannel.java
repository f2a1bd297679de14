/*
 * Runs the device service's communication channel as one static instance on a given port. start
 * creates and starts it once, keeps the context for dispatch threads and takes a wake lock if
 * auto-start is set. stop shuts it down and releases the lock. Each client connection gets a
 * DeviceServiceDispatchThread, and events go through a DeviceServiceEventQueue.
 */
package com.garsavio.device.service;

import android.content.Context;

import com.garsavio.core.ClientSocket;
import com.garsavio.core.EventChannel;
import com.garsavio.communication.CommunicationChannelBase;
import com.garsavio.communication.MessageDispatchThread;
import com.garsavio.device.WakeLockHelper;
import com.garsavio.settings.DeviceSettings;
import com.garsavio.util.ErrorLog;

import java.util.UUID;

public class DeviceServiceChannel extends CommunicationChannelBase {

	private static DeviceServiceChannel instance;
	private static Context appContext;

	private DeviceServiceChannel(int port) {
		super(port);
	}
	
	/**
	 * Calls made while an instance exists are ignored, even with a different port or context.
	 */
	public static void start(Context ctx, int port){
		if (instance == null)
		{
			appContext = ctx;
			instance = new DeviceServiceChannel(port);			
			instance.StartAsync();
			
			if (DeviceSettings.load(ctx).autoStart) {
				WakeLockHelper.acquireWakeLock(ctx);
			}
			
			ErrorLog.log("Device Service started. (" + port + ")", 1);
		}
	}
	
	/**
	 * Call only after start, because instance is dereferenced directly.
	 */
	public static void stop(){
		instance.StopAsync();
		instance = null;

		WakeLockHelper.releaseWakeLock();		
		ErrorLog.log("Device Service stopped.", 1);	
	}
	
	public static boolean isRunning(){
		return instance != null;
	}	
	
	@Override
	protected MessageDispatchThread CreateMessageDispachtThread(
			ClientSocket client, UUID uuid) {

		// Uses the context stored by start, which every dispatch thread shares.
		return new DeviceServiceDispatchThread(client, uuid, appContext);
	}

	@Override
	protected EventChannel CreateEventQueueThread() {
		return new DeviceServiceEventQueue("DeviceServiceEventQueue");
	}	
}
