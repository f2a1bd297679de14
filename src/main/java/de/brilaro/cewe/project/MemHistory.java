/*
 * Keeps an in-memory undo/redo list of object snapshots, each wrapped in a slot with a numbered
 * descriptor. pushVersion copies the item through the serializer, drops any slots after the
 * current one and appends the new slot as current. undo and redo only move the current pointer,
 * and readVersion runs the stored snapshot back through the serializer. Descriptors are matched by
 * identity, so callers must pass back the instances this class returned. All public methods except
 * getCurrent and getSize are synchronized on the instance, and they share the slot list and the
 * current pointer.
 */
package de.brilaro.cewe.project;

import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.history.HistorySlot;
import de.brilaro.property.Properties;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

class MemHistory implements History
{
	private boolean mDebug = true;
	private MemHistorySlot mCurrent;
	private int mNextDescCounter;
	private boolean mIgnorePushingSameVersion = true;
	/**
	 * Step limit used when trimming old slots in pushVersion and reported unchanged by getSize.
	 */
	private final int mAvailableSteps;
	private final CopyHistorySerializer mSerializer;

	public MemHistory(int availSteps, CopyHistorySerializer serializer)
	{
		mAvailableSteps = availSteps;
		mSerializer = serializer;
		mHistoryItems = new LinkedList<>();
	}

	private static class MemHistorySlot implements HistorySlot
	{
		private final Object mSerializedData;
		private final HistoryDescriptor mDescriptor;

		private MemHistorySlot(Object serializeddata, HistoryDescriptor descriptor)
		{
			mSerializedData = serializeddata;
			mDescriptor = descriptor;
		}

		@Override
		public HistoryDescriptor getDescriptor()
		{
			return mDescriptor;
		}

		@Override
		public InputStream read()
		{
			throw new RuntimeException("unused");
		}

		@Override
		public OutputStream write()
		{
			throw new RuntimeException("unused");
		}

		public Object getData()
		{
			return mSerializedData;
		}
	}

	/**
	 * Slots ordered from oldest to newest; once anything has been pushed, mCurrent always refers
	 * to one of them.
	 */
	private final LinkedList<MemHistorySlot> mHistoryItems;

	@Override
	public synchronized HistoryDescriptor pushVersion(Object item, String extra) throws HistoryException
	{
		long t = System.currentTimeMillis();
		HistoryDescriptor descriptor = createDescriptor(extra);
		// Trims at most one oldest slot per push, and never the current one. Example: with 3 steps
		// and 4 slots, the first is removed, leaving 3, and the append below brings it back to 4,
		// so the list settles at steps plus one.
		if (mHistoryItems.size() > mAvailableSteps && mHistoryItems.getFirst() != mCurrent)
		{
			mHistoryItems.removeFirst();
		}

		MemHistorySlot slot = new MemHistorySlot(mSerializer.serialize(item), descriptor);

		// A push whose item has the same hash code as the current snapshot returns the current
		// descriptor and discards the new slot; the trim and the descriptor counter have already
		// run by then.
		if (mIgnorePushingSameVersion && mCurrent != null)
		{
			if (item.hashCode() == mCurrent.getData().hashCode())
			{
				if (mDebug)
				{
					LoggerFactory.getLogger(getClass()).debug("ignoring pushing into History, current state is equal. Took {}ms", (System.currentTimeMillis() - t));
				}
				return mCurrent.getDescriptor();
			}
		}
		if (mCurrent != null)
		{
			// After undo the current slot may sit mid-list; the slots after it form the redo
			// branch, which the new version replaces.
			while (mHistoryItems.size() > 0 && mCurrent != mHistoryItems.getLast())
			{
				MemHistorySlot s = mHistoryItems.removeLast();
			}
		}
		//wir sind am Ende, ggf. etwas korrigieren
		mCurrent = slot;
		mHistoryItems.add(slot);

		if (mDebug)
		{
			LoggerFactory.getLogger(getClass()).debug("serialize into History took {}ms", (System.currentTimeMillis() - t));
		}
		return mCurrent.getDescriptor();
	}

	@Override
	public synchronized Object readVersion(HistoryDescriptor desc) throws HistoryException
	{

		long t = System.currentTimeMillis();
		for (MemHistorySlot slot : mHistoryItems)
		{
			// Identity match: an equal but different descriptor instance is not found and ends in
			// the exception below.
			if (slot.getDescriptor() == desc)
			{
				try
				{
					// Any failure from the serializer, checked or not, is wrapped in a
					// HistoryException.
					Object res = mSerializer.deserialize(slot.getData());
					if (mDebug)
					{
						LoggerFactory.getLogger(getClass()).debug("deserialize from History took {}ms", (System.currentTimeMillis() - t));
					}
					return res;
				}
				catch (Exception e)
				{
					throw new HistoryException(e);
				}
			}
		}
		throw new HistoryException("no such descriptor " + desc);
	}

	@Override
	public synchronized List<HistoryDescriptor> getVersions() throws HistoryException
	{
		ArrayList<HistoryDescriptor> descs = new ArrayList<>(mHistoryItems.size());

		for (MemHistorySlot slot : mHistoryItems)
		{
			descs.add(slot.getDescriptor());
		}

		return descs;
	}

	@Override
	public HistoryDescriptor getCurrent() throws HistoryException
	{
		if (mCurrent == null)
		{
			return null;
		}
		return mCurrent.getDescriptor();
	}

	@Override
	public synchronized HistoryDescriptor undo() throws HistoryException
	{
		if (mCurrent != null && mHistoryItems.size() != 0)
		{
			// Example: with slots A, B, C and B current, the index is 1, so undo makes A current;
			// with A current nothing moves and null is returned.
			int index = indexOf(getCurrent());

			if (index - 1 >= 0)
			{
				mCurrent = mHistoryItems.get(index - 1);
				return mCurrent.getDescriptor();
			}
		}
		return null;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public synchronized HistoryDescriptor redo() throws HistoryException
	{
		if (mCurrent != null && mHistoryItems.size() != 0)
		{
			int index = indexOf(getCurrent());

			// From B, redo moves to C; at the last slot nothing moves and null is returned.
			if (index + 1 < mHistoryItems.size())
			{
				mCurrent = mHistoryItems.get(index + 1);
				return mCurrent.getDescriptor();
			}
		}
		return null;
	}

	/**
	 * Linear scan comparing descriptors by identity; it throws rather than returning -1 when the
	 * descriptor is absent.
	 */
	private int indexOf(HistoryDescriptor desc)
	{
		int i = 0;
		for (MemHistorySlot slot : mHistoryItems)
		{
			if (slot.getDescriptor() == desc)
			{
				return i;
			}
			i++;
		}
		throw new HistoryException("no such desc " + desc);
	}

	@Override
	public synchronized boolean canUndo() throws HistoryException
	{
		if (mCurrent != null && mHistoryItems.size() != 0)
		{
			// Undo is possible unless the current slot is the oldest; canRedo mirrors this with
			// the newest.
			return mCurrent != mHistoryItems.getFirst();
		}
		return false;
	}

	@Override
	public synchronized boolean canRedo() throws HistoryException
	{
		if (mCurrent != null && mHistoryItems.size() != 0)
		{
			return mCurrent != mHistoryItems.getLast();
		}
		return false;
	}

	@Override
	public long getSize() throws HistoryException
	{
		return mAvailableSteps;
	}

	private HistoryDescriptor createDescriptor(String anotation)
	{
		// Pre-increment makes the first descriptor number 1; only pushVersion calls this, so it
		// runs under that method's lock.
		mNextDescCounter++;
		return new HistoryDescriptor(mNextDescCounter, anotation, System.currentTimeMillis(), mNextDescCounter);
	}

	public interface CopyHistorySerializer
	{
		Object serialize(Object obj) throws HistoryException;

		Object deserialize(Object data) throws HistoryException;
	}

	/**
	 * Storing and reading both run the same copy routine, so each produces a new object from it.
	 */
	public static class CopyConstructorHistorySerializer implements CopyHistorySerializer
	{
		@Override
		public Object serialize(Object obj)
		{
			return copy(obj);
		}

		@Override
		public Object deserialize(Object data) throws HistoryException
		{
			return copy(data);
		}

		private Object copy(Object obj)
		{
			// Objects managed by the property framework are copied through Properties.createCopy.
			if (Properties.isManaged(obj))
			{
				return Properties.createCopy(obj);
			}
			try
			{
				// Otherwise looks for a createCopy declared on the object's exact class that takes
				// that class; the Class passed as receiver is ignored when the method is static,
				// and getDeclaredMethod does not find a superclass's method.
				return obj.getClass().getDeclaredMethod("createCopy", obj.getClass()).invoke(obj.getClass(), obj);
			}
			catch (NoSuchMethodException e)
			{
				throw new HistoryException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new HistoryException(e);
			}
			catch (InvocationTargetException e)
			{
				throw new HistoryException(e);
			}
		}
	}
}
