/*
 * Handles an application's status report, a package name and a status, and decides which
 * ApplicationStatusEvents reach the EventList. "started" always queues the event and sets the
 * active package. "running" cancels any delayed event, records the time and queues the event only
 * if no pause was waiting and isActivePackage was false. "pause" clears the active package and
 * queues a delayed event, unless it arrives within 500 ms of the last "running". The aggregator
 * and the timestamp are static, so all instances share them.
 */
package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.EventAggregator;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.device.ActivePackageHolder;
import com.garsavio.device.PortAssignment;
import com.garsavio.device.service.EventList;
import com.garsavio.device.service.event.ApplicationStatusEvent;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;

public class ApplicationStatusMethod extends ValidateableMethod implements RpcMethod
{

	Context context;
	static long lastRunningTime;
	
	static final Object lock = new Object();
	static AppStatusAggregator aggregator = new AppStatusAggregator();

	public ApplicationStatusMethod(Context context)
	{
		this.context = context;
		this.Contract(String.class, String.class);
	}

	@Override
    public Object Call(ArrayList data) throws Exception
	{
		Validate(data);		
		String packageName = (String) data.get(0);
		String status = (String) data.get(1);
		final String PAUSE = "pause";
		
		// This is checked before any status branch because the running branch cancels the
		// aggregator, which would lose the waiting pause.
		boolean ignoreApp = aggregator.matchesStatus(packageName, PAUSE);

		ErrorLog.log("Application " + packageName + " reported status: " + status, 4);
		ApplicationStatusEvent appStartEvent = new ApplicationStatusEvent(packageName, PortAssignment.assignPort(packageName), status);

		if (status.equals("started"))
		{
			ActivePackageHolder.setActivePackage(packageName);
			EventList.getInstance().enqueue(appStartEvent);
		}

		if (status.equals("running"))
		{
			aggregator.Cancle();
			lastRunningTime = android.os.SystemClock.uptimeMillis();
			// Read before setActivePackage overwrites the active package just below.
			boolean changedApp = ActivePackageHolder.isActivePackage(packageName);
			
			ActivePackageHolder.setActivePackage(packageName);
			if(!ignoreApp && !changedApp)
				EventList.getInstance().enqueue(appStartEvent);
		}

		if (status.equals(PAUSE))
		{
			// Running at 10000 ms and pause at 10300 gives 300, so the pause is ignored; pause at
			// 10600 gives 600, so it is delayed.
			long delta = android.os.SystemClock.uptimeMillis() - lastRunningTime;
			if(delta > 500)
			{
				ActivePackageHolder.setActivePackage(null);
				aggregator.enqueueDelayed(appStartEvent);
			}
		}

		return null;
	}

	/**
	 * After the base class fires all open events, setPending lets the next enqueueDelayed call
	 * skip the 4000 ms wait.
	 */
	static void flushEvents() {
		EventAggregator.FireAllOpenEvents();
		aggregator.setPending();
	}
}
