package de.brilaro.cewe.applib.core.utils;

import java.util.HashMap;
import java.util.Map;

import std.Err;
import std.datasource.abstractions.dao.Id;

/**
 * Remembers the last error state per data source while the editor is open. Setting a
 * {@code null} error (the source's error was fixed) removes the entry; leaving the editor
 * clears all states.
 */
public final class DSStateChecker
{
	private static final DSStateChecker INSTANCE = new DSStateChecker();

	private final Map<Id, Err> mErrors = new HashMap<>();

	private DSStateChecker()
	{
	}

	public static DSStateChecker get()
	{
		return INSTANCE;
	}

	public synchronized void setError(Id dataSource, Err err)
	{
		if (err == null)
		{
			mErrors.remove(dataSource);
		}
		else
		{
			mErrors.put(dataSource, err);
		}
	}

	public synchronized void clear()
	{
		mErrors.clear();
	}
}
