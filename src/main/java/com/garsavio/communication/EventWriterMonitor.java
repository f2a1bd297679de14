package com.garsavio.communication;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per EventWriter, held while an event is written to it.
 */
final class EventWriterMonitor
{
	private static final ConcurrentHashMap<EventWriter, ReentrantLock> locks = new ConcurrentHashMap<EventWriter, ReentrantLock>();

	private EventWriterMonitor()
	{
	}

	static void Enter(EventWriter writer)
	{
		if (writer != null)
			locks.computeIfAbsent(writer, w -> new ReentrantLock()).lock();
	}

	static void Exit(EventWriter writer)
	{
		if (writer == null)
			return;
		ReentrantLock lock = locks.get(writer);
		if (lock != null && lock.isHeldByCurrentThread())
			lock.unlock();
	}
}
