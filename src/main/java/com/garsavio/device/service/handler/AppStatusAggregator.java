/*
 * Holds application status events back before they reach the shared EventList, so a later report
 * can cancel them. enqueueDelayed queues an event through the EventAggregator base with a 4000 ms
 * delay, unless setPending was called first, in which case the event goes in at once. Cancle
 * clears that flag too. matchesStatus checks whether the event still waiting has a given package
 * and status.
 */
package com.garsavio.device.service.handler;

import com.garsavio.core.Event;
import com.garsavio.communication.EventAggregator;
import com.garsavio.device.service.EventList;
import com.garsavio.device.service.event.ApplicationStatusEvent;

class AppStatusAggregator extends EventAggregator
{
	boolean pending;
	int delayMs = 4000;
	
	AppStatusAggregator()
	{
		pending = false;
	}
	
	final void setPending()
	{
		pending = true;
	}
	
	@Override
	public void Cancle()
	{
		pending = false;
		super.Cancle();
	}
	
	public void enqueueDelayed(Event event)
	{
		// The pending flag is used up by one event; events after it are delayed again.
		if(pending)
		{
			pending = false;
			EventList.getInstance().enqueue(event);
		}
		else
		{
			super.Enqueue(event, delayMs, EventList.getInstance());
		}
	}
	
	public boolean matchesStatus(String packageName, String status)
	{
		// pendingEntry comes from EventAggregator; only an active entry that holds an
		// ApplicationStatusEvent can match.
		if (this.pendingEntry != null && this.pendingEntry.isActive())
		{
			Event event = this.pendingEntry.GetEvent();
			if (event instanceof ApplicationStatusEvent)
			{
				ApplicationStatusEvent appStartEvent = (ApplicationStatusEvent) event;
				if(appStartEvent.getPackageName().equals(packageName) && appStartEvent.getStatus().equals(status))
					return true;
			}
		}
		return false;
	}
}
