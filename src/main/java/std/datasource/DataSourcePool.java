/*
 * Keeps a list of data sources keyed by their string id and routes Id-based operations to the
 * source whose id equals id.getDataSourceId(). The reads, hashing and queries then go to the
 * static DS helpers. Lookups and changes to the list lock mSources, and observer calls lock
 * mObservers. add refuses a second source with an existing id and notifies observers while still
 * holding the list lock. The create and merge factories build new pools that drop later sources
 * with a repeated id, and they carry over an optional cache source that the lookups here never
 * consult.
 */
package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

public class DataSourcePool implements AccessId, DSHandle
{

	public interface DataSourcePoolObserver
	{
		void onDataSourceAdded(DataSourcePool pool, DataSource ds);

		void onDataSourceRemoved(DataSourcePool pool, DataSource ds);
	}

	public enum CacheMode
	{
		NoCache, CacheWithValidation, Cache, Offline
	}

	private final List<DataSource> mSources;
	private final List<DataSourcePoolObserver> mObservers;

	/**
	 * Not guarded by any lock. It is set by setCache and by the factories.
	 */
	private Optional<DataSource> mCacheDataSource;

	private DataSourcePool(List<DataSource> sources)
	{
		mSources = sources;
		mObservers = new ArrayList<>();
		mCacheDataSource = Optional.none();
	}

	/**
	 * The whole transaction runs while holding the mSources lock, so concurrent lookups, adds and
	 * removes wait until it finishes. No matching source gives a ResourceNotFound error.
	 */
	@Override
	public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn)
	{
		synchronized (mSources)
		{
			for (DataSource source : mSources)
			{
				if (source.getId()
						  .equals(id.getDataSourceId()))
				{
					return DS.executeTransaction(source, DataSource.IsolationLevel.Default, fn);
				}
			}
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no datasource to resolve " + id));
		}
	}

	@Override
	public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algo)
	{
		// The source is found through get(String), whose lock is released before the DS call,
		// unlike execute.
		return get(id.getDataSourceId()).ifOk(ds -> DS.getHash(ds, id, algo));
	}

	@Override
	public Result<byte[], DSErr> readBytes(Id id)
	{
		return get(id.getDataSourceId()).ifOk(ds -> DS.readBytes(ds, id));
	}

	@Override
	public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> readFn)
	{
		return get(id.getDataSourceId()).ifOk(ds -> DS.read(ds, id, readFn));
	}

	@Override
	public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query)
	{
		// The Id only picks the source. The query itself is passed on without it.
		return get(id.getDataSourceId()).ifOk(ds -> DS.query(ds, query));
	}

	/**
	 * Sources are searched in insertion order, and the first match is returned.
	 */
	public Result<DataSource, DSErr> get(String id)
	{
		synchronized (mSources)
		{
			for (DataSource source : mSources)
			{
				if (source.getId()
						  .equals(id))
				{
					return Result.ok(source);
				}
			}
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "data source not available" + id));
		}
	}

	public Optional<DataSource> getCache()
	{
		return mCacheDataSource;
	}

	public void setCache(DataSource cache)
	{
		mCacheDataSource = Optional.some(cache);
	}

	/**
	 * Starts with the reference's sources in order, then appends each new source whose id is not
	 * among the reference's. New sources are checked only against the reference, not against each
	 * other. Example: reference {a, b} with sources {b', c} gives {a, b, c}. The cache is shared
	 * with the reference, while observers start empty.
	 */
	public static DataSourcePool create(DataSourcePool reference, DataSource... sources)
	{
		List<DataSource> refSources = reference.getDataSources();
		List<DataSource> lst = new ArrayList<>(refSources);
		for (DataSource source : sources)
		{
			boolean exists = false;
			for (DataSource ref : refSources)
			{
				if (ref.getId()
					   .equals(source.getId()))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				lst.add(source);
			}
		}
		DataSourcePool pool = new DataSourcePool(lst);
		pool.mCacheDataSource = reference.mCacheDataSource;
		return pool;
	}

	/**
	 * Across the pools in argument order, the first source with each id wins, and the cache is
	 * taken from the last pool that has one. Example: P1 {a, b, cache x} and P2 {b', c} give {a,
	 * b, c} with cache x.
	 */
	public static DataSourcePool merge(DataSourcePool... pools)
	{
		List<DataSource> all = new ArrayList<>();
		DataSource lastCacheDs = null;
		for (DataSourcePool pool : pools)
		{
			all.addAll(pool.getDataSources());
			if (pool.getCache()
					.isPresent())
			{
				lastCacheDs = pool.getCache()
								  .get();
			}
		}
		List<DataSource> elements = new ArrayList<>();
		for (DataSource ds : all)
		{
			boolean exists = false;
			for (DataSource ref : elements)
			{
				if (ref.getId()
					   .equals(ds.getId()))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				elements.add(ds);
			}
		}
		DataSourcePool pool = new DataSourcePool(elements);
		pool.mCacheDataSource = Optional.some(lastCacheDs);
		return pool;
	}

	public boolean canResolve(String dataSourceId)
	{
		return getDataSource(dataSourceId).isPresent();
	}

	public boolean canResolve(Id id)
	{
		return getDataSource(id).isPresent();
	}

	/**
	 * No duplicate-id check is made here, unlike add.
	 */
	public static DataSourcePool create(DataSource... sources)
	{
		List<DataSource> lst = new ArrayList<>();
		for (DataSource source : sources)
		{
			lst.add(source);
		}
		return new DataSourcePool(lst);
	}

	public Optional<DataSource> getDataSource(String id)
	{
		// A null id yields none without taking the lock.
		if (id == null)
		{
			return Optional.none();
		}
		synchronized (mSources)
		{
			for (DataSource dataSource : mSources)
			{
				if (dataSource.getId()
							  .equals(id))
				{
					return Optional.some(dataSource);
				}
			}
			return Optional.none();
		}
	}

	public Optional<DataSource> getDataSource(Id contextId)
	{
		return getDataSource(contextId.getDataSourceId());
	}

	public Optional<DataSource> getDataSource(Result<Id, ?> contextId)
	{
		if (contextId.isOk())
		{
			return getDataSource(contextId.get());
		}
		else
		{
			return Optional.none();
		}
	}

	/**
	 * Returns false and keeps the existing source when the id is taken. Observers are called while
	 * the mSources lock is held.
	 */
	public boolean add(DataSource dataSource)
	{
		synchronized (mSources)
		{
			String id = dataSource.getId();
			for (DataSource ds : mSources)
			{
				if (ds.getId()
					  .equals(id))
				{
					return false;
				}
			}
			mSources.add(dataSource);
			notifyAdd(dataSource);
			return true;
		}
	}

	/**
	 * Iterates over a snapshot of the other pool. Ids already present are skipped silently.
	 */
	public void addAll(DataSourcePool pool)
	{
		for (DataSource ds : pool.getDataSources())
		{
			add(ds);
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public List<DataSource> getDataSources()
	{
		synchronized (mSources)
		{
			return new ArrayList<>(mSources);
		}
	}

	/**
	 * Removes only the first match, then notifies observers while still holding the lock.
	 */
	public Optional<DataSource> remove(String dataSourceId)
	{
		synchronized (mSources)
		{
			for (Iterator<DataSource> it = mSources.iterator(); it.hasNext(); )
			{
				DataSource dataSource = it.next();
				if (dataSource.getId()
							  .equals(dataSourceId))
				{
					it.remove();
					notifyRemove(dataSource);
					return Optional.some(dataSource);
				}
			}
			return Optional.none();
		}
	}

	/**
	 * Observers are called in registration order while mObservers is locked.
	 */
	private void notifyAdd(DataSource dataSource)
	{
		synchronized (mObservers)
		{
			for (DataSourcePoolObserver observer : mObservers)
			{
				observer.onDataSourceAdded(this, dataSource);
			}
		}
	}

	private void notifyRemove(DataSource dataSource)
	{
		synchronized (mObservers)
		{
			for (DataSourcePoolObserver observer : mObservers)
			{
				observer.onDataSourceRemoved(this, dataSource);
			}
		}
	}

	/**
	 * Duplicates are allowed, so an observer registered twice is called twice. unregisterObserver
	 * removes one occurrence.
	 */
	public void registerObserver(DataSourcePoolObserver observer)
	{
		synchronized (mObservers)
		{
			mObservers.add(observer);
		}
	}

	public void unregisterObserver(DataSourcePoolObserver observer)
	{
		synchronized (mObservers)
		{
			mObservers.remove(observer);
		}
	}

}
