package com.garsavio.communication;

import com.garsavio.core.Event;
import com.garsavio.core.MessageQueue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds back one event per aggregator for a delay. A newer event replaces the held one and starts
 * the delay again, so a burst (text typed key by key, a scroll) ends up as its last event. When the
 * delay passes the event goes to its target queue; FireAllOpenEvents sends every held event at once.
 */
public class EventAggregator
{
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EventAggregator");
		t.setDaemon(true);
		return t;
	});
	private static final Set<EventAggregator> open = new LinkedHashSet<EventAggregator>();

	/** A held event and where it goes. */
	public class Entry
	{
		private final Event event;
		private final MessageQueue target;
		private boolean active = true;
		ScheduledFuture<?> future;

		Entry(Event event, MessageQueue target)
		{
			this.event = event;
			this.target = target;
		}

		public boolean isActive()
		{
			synchronized (open)
			{
				return active;
			}
		}

		public Event GetEvent()
		{
			return event;
		}
	}

	protected Entry pendingEntry = null;

	public void Enqueue(Event event, int delayMs, MessageQueue target)
	{
		synchronized (open)
		{
			dropPending();
			final Entry entry = new Entry(event, target);
			pendingEntry = entry;
			open.add(this);
			entry.future = timer.schedule(() -> fire(entry), delayMs, TimeUnit.MILLISECONDS);
		}
	}

	private void fire(Entry entry)
	{
		synchronized (open)
		{
			if (!entry.active)
				return;
			entry.active = false;
			if (pendingEntry == entry)
				open.remove(this);
		}
		entry.target.enqueue(entry.event);
	}

	/** Drops the held event. */
	public void Cancle()
	{
		dropPending();
	}

	private void dropPending()
	{
		synchronized (open)
		{
			if (pendingEntry != null)
			{
				pendingEntry.active = false;
				if (pendingEntry.future != null)
					pendingEntry.future.cancel(false);
			}
			open.remove(this);
		}
	}

	/** Sends the held event now. */
	public void SendNow()
	{
		Entry entry;
		synchronized (open)
		{
			entry = pendingEntry;
			if (entry == null)
				return;
			if (entry.future != null)
				entry.future.cancel(false);
		}
		fire(entry);
	}

	public static void FireAllOpenEvents()
	{
		List<EventAggregator> all;
		synchronized (open)
		{
			all = new ArrayList<EventAggregator>(open);
		}
		for (EventAggregator a : all)
			a.SendNow();
	}
}
