/*
 * Runs a data source query on a dedicated worker thread and exposes the rows read so far as a list
 * that grows in the background. Each public request (update, next page, provide index, destroy)
 * becomes an Operation queued to the TransactionThread. That thread reads pages from an iterator
 * into its own row list, publishes an unmodifiable copy to the parent, and posts change events to
 * observers. Observer registration and every event dispatch go through the callback executor, so
 * the observer list is only touched there. With a cache source, a cached iterator is read first;
 * with quick returns on, it is revalidated in a background task that feeds back a QuickRefresh
 * operation, while queries the emulator handles load the whole list at once instead.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.Lang;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPathChildrenLastModAsc;
import std.datasource.implementations.DataSourceCache;

/**
 * represents an async list which {@link AsyncIterator#destroy} - should be called when not longer required
 * performs its IO operations in background
 * use {@link #getEstimatedSize()} to receive the maximum results of the list
 */
public final class AsyncIterator implements Destroyable {
	/**
	 * Copied into each instance by the constructors that take no explicit flag, so changing it
	 * affects only iterators created afterwards.
	 */
	private static boolean mQuickReturnDefault;
	/**
	 * Makes destroy idempotent, so the emulator is destroyed and the Destroy operation is queued
	 * at most once per call path through destroy.
	 */
	private boolean mDestroyed;
	private ProgressCallback mProgressCallback;
	private boolean mPutDTOs;
	/**
	 * Written by the worker thread from the iterator's size hint; a negative hint is stored as 0
	 * and a failed hint keeps the previous value.
	 */
	private long mSizeHint;
	private final List<DataSetObserver> mObservers = new ArrayList<>();
	private DataSourceCache mCache;
	private boolean mDoQuickReturns;
	private DataSourceQueryEmulator mQueryEmulator;
	private final TransactionThread mTransaction;
	/**
	 * Replaced as a whole by a new unmodifiable copy after each read, so a list returned by
	 * getEntries does not change under the caller.
	 */
	private List<DTO> mLatestValues;

	private AsyncIterator(Executor executor, DataSource ds, DataSource cacheDs, DSQuery.Query query,
						  boolean allowQuickReturns) {
		this.mCache = new DataSourceCache(cacheDs);
		this.mDoQuickReturns = allowQuickReturns;
		this.mQueryEmulator = new DataSourceQueryEmulator(ds, query);
		// The worker gets the cache and the update flag only when a cache source was given, so
		// iterators from withEntries neither read nor write a cache.
		mTransaction = new TransactionThread(this, executor, ds, query, cacheDs != null ? mCache : null, cacheDs != null);
		mTransaction.start();
		// Starts empty so getEntries and getEstimatedSize have a value before the first page
		// arrives.
		mLatestValues = Collections.emptyList();
		// Rows are copied into the cache by default only when the data source offers the DSRemote
		// abstraction; setPutDTOs can override this.
		ds.execute(DataSource.IsolationLevel.None, txn -> {
			mPutDTOs = txn.getAbstraction(DSRemote.class).isOk();
			return Result.none();
		});
	}

	private AsyncIterator(Executor executor, DataSource ds, DataSource cacheDs, DSQuery.Query query) {
		this(executor, ds, cacheDs, query, mQuickReturnDefault);
	}

	/**
	 * @param state the default state for 'doQuickReturns' for all iterators
	 */
	public static void setDoQuickReturnsDefault(boolean state) {
		mQuickReturnDefault = state;
	}

	public static boolean getDoQuickReturnsDefault() {
		return mQuickReturnDefault;
	}

	/**
	 * property to define whether (cached) list should be returned quickly as possible and in background a refresh
	 * would be loaded
	 * only relevant for entires from a cache source
	 * default is {@link #getDoQuickReturnsDefault()}
	 *
	 * @param state true for quick returns
	 */
	public void setDoQuickReturns(boolean state) {
		this.mDoQuickReturns = state;
	}

	private boolean doQuickReturns() {
		return mDoQuickReturns;
	}

	/**
	 * Without a cache every operation queries ds directly.
	 */
	public static AsyncIterator withEntries(Executor executor, DataSource ds, DSQuery.Query query) {
		return new AsyncIterator(executor, ds, null, query);
	}

	/**
	 * results are fetched from IO from 'ds' and written to cache provided by {@link VFS#getCache()}
	 * if quick returns are enabled, refreshes will be loaded in background for first query execution,
	 * if there is a cached result
	 *
	 * @param executor executor to dispatch the observer callbacks on
	 */
	public static AsyncIterator withCachedEntries(Executor executor, DataSource ds, DSQuery.Query query) {
		// Uses the global quick return default through the four-argument constructor.
		return new AsyncIterator(executor, ds, VFS.getCache(), query);
	}

	/**
	 * uses the default quick return behaviour- this would fetch the list from cache and load
	 * new entries in background; if false old and new entires are
	 * laded in same task await
	 *
	 * @param executor  executor
	 * @param ds        ds to fetch from IO
	 * @param cacheDs   ds to write results to
	 * @param query     query to execute
	 */
	public static AsyncIterator withCachedEntries(Executor executor, DataSource ds, DataSource cacheDs,
												  DSQuery.Query query) {
		return withCachedEntries(executor, ds, cacheDs, query, mQuickReturnDefault);
	}

	/**
	 * @param executor  executor
	 * @param ds        ds to fetch from IO
	 * @param cacheDs   ds to write result to
	 * @param query     query to execute
	 * @param doQuickReturns if cached results would be fetched fast without using a ds pass
	 */
	public static AsyncIterator withCachedEntries(Executor executor, DataSource ds, DataSource cacheDs,
												  DSQuery.Query query, boolean doQuickReturns) {
		return new AsyncIterator(executor, ds, cacheDs, query, doQuickReturns);
	}

	/**
	 * {@link DataSourceQueryEmulator}
	 */
	public Set<QueryMaster> getSimulateableQueries() {
		// Returns a new set holding one query master on each call, so callers may change it
		// freely.
		Set<QueryMaster> tmp = new HashSet<>();
		tmp.add(Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class));
		return tmp;
	}

	public void setProgressCallback(ProgressCallback progressCallback) {
		this.mProgressCallback = progressCallback;
	}

	/**
	 * whether DTOs of this iterator should be stored in local cache source
	 *
	 * @param putDTOs true or false
	 */
	public void setPutDTOs(boolean putDTOs) {
		mPutDTOs = putDTOs;
	}

	@Override
	public void destroy() {
		if (mDestroyed) {
			return;
		}
		mDestroyed = true;
		mQueryEmulator.destroy();
		// Destroy is queued before the interrupt, so a worker blocked in take either receives
		// Destroy or turns the interrupt into Destroy; for cache-backed iterators Destroy writes
		// the final iterator back to the cache.
		mTransaction.exec(Operation.destroy());
		mTransaction.interrupt();
	}

	/**
	 * forces to refresh this list
	 */
	public void update() {
		// Asynchronous: the worker revalidates the iterator, clears its rows and reads the first
		// page again, reporting through an Invalidated event.
		mTransaction.exec(Operation.update());
	}

	/**
	 * requires the iterator to read the next page
	 */
	public void nextPage() {
		mTransaction.exec(Operation.nextPage());
	}

	/**
	 * provides the position of the highes iterator which is used at
	 * either read ahead or readNextPage
	 */
	public void provideIndex(long idx) {
		// Example with 20 rows loaded, index 40 and page size 13: pages are read until 46 rows
		// exist (20, 33, 46), then one event is posted; an index below the loaded count only
		// yields NoChanges.
		mTransaction.exec(Operation.provideEntryAt(idx));
	}

	public List<DTO> getEntries() {
		return mLatestValues;
	}

	/**
	 * Returns the larger of the hint and the loaded count; with an unknown hint stored as 0 and 26
	 * rows loaded it returns 26.
	 */
	public long getEstimatedSize() {
		if (mSizeHint < mLatestValues.size()) {
			return mLatestValues.size();
		}
		return mSizeHint;
	}

	/**
	 * Posted to the callback executor, the same executor that iterates observers during dispatch.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		mTransaction.post(() -> mObservers.add(observer));
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mTransaction.post(() -> mObservers.remove(observer));
	}

	// not implemented, always returns null
	public <T> Task<T> execute(Function<T, DataSource> task) {
		return null;
	}

	/**
	 * Receives the progress values and processed counts of emulator events during a full-list
	 * emulated load.
	 */
	public interface ProgressCallback {
		void onProgress(float pendingProgress, int processedDTOs);
	}

	static class TransactionThread extends Thread {
		/**
		 * Incremented only inside runnables posted to the callback executor, giving each
		 * dispatched event its own number.
		 */
		private long mToken;
		/**
		 * Starts as a settable task so the first interrupt before a quick refresh has a target;
		 * replaced under the thread's monitor.
		 */
		private Task mQuickRefreshTask = Task.SettableTask.create();
		private final AsyncIterator mParent;
		/**
		 * Shared with background refresh tasks and with the emulator's interruption check, hence
		 * atomic.
		 */
		private AtomicBoolean mDestroyed;
		private final DataSource mDataSource;
		private final DSQuery.Query mQuery;
		private boolean mUpdateCache;
		private final Executor mExecutorCallbacks;
		/**
		 * Unbounded, so exec does not wait for capacity; the worker drains it in order.
		 */
		private final BlockingQueue<Operation> mQueryQueue;
		/**
		 * Rows accumulated for the current iterator; only the worker thread changes it and
		 * observers always receive copies.
		 */
		private final List<DTO> mResultCache;
		private DataSourceCache mCache;

		TransactionThread(AsyncIterator parent, Executor executorCallbacks, DataSource dataSource, DSQuery.Query query,
						  DataSourceCache cache, boolean updateCache) {
			this.mParent = parent;
			mDestroyed = new AtomicBoolean(false);
			mDataSource = dataSource;
			mQuery = query;
			this.mUpdateCache = updateCache;
			this.mExecutorCallbacks = executorCallbacks;
			mQueryQueue = new LinkedBlockingQueue<>();
			mResultCache = new ArrayList<>();
			this.mCache = cache;
			setName(mDataSource.getId() + ": " + mQuery.toString());
		}

		/**
		 * Called from caller threads, background refresh tasks and the emulator callback; an
		 * interrupted put becomes a Panic.
		 */
		void exec(Operation op) {
			try {
				mQueryQueue.put(op);
			} catch (InterruptedException e) {
				throw new Panic(e);
			}
		}

		@Override
		public void run() {
			try {
				Operation first;

				// Each pass takes one operation and decides between the emulated path and the
				// iterator path.
				while (true) {
					try {
						first = mQueryQueue.take();
					} catch (InterruptedException e) {
						first = Operation.destroy();
					}

					// Once a query is emulated the worker stays on this path; only Destroy leaves
					// it, by returning from run.
					if (mParent.mQueryEmulator.isQueryEmulated()) {
						// Re-enters the switch after an interrupt, which has been turned into a
						// Destroy operation.
						while (true) {
							try {
								while (true) {
									switch (first.opCode) {
										case QuickRefresh:
											// The operation carries a list pushed by the emulator,
											// applied without a new emulated query.
											getEmulatedResults(first.getRefreshDTOs());
											break;

										case Destroy:
											mDestroyed.set(true);
											mParent.mQueryEmulator.destroy();
											return;

										case Update:
											getEmulatedResults(null);
											break;

										case NextPage:
											getEmulatedResults(null);
											break;

										case ProvideIndex:
											// ignored for emulated queries
											break;

										default:
											LoggerFactory.getLogger(getClass()).error("unkown opcode " + first.opCode);
											throw new InternalError("unkown opcode " + first.opCode);
									}

									first = mQueryQueue.take();
								}
							} catch (InterruptedException e) {
								// destroy() queues Destroy before it interrupts, so an interrupt is treated as Destroy
								first = Operation.destroy();
							}
						}
					}

					// Captured for the lambda; runOperation then keeps taking further operations
					// itself while the transaction stays open, so the lambda returns only on
					// Destroy or on an error.
					final Operation op = first;
					Function<Result, Iterator<DTO>> actionRead = it -> runOperation(op, it);
					Result<Iterator<DTO>, DSErr> openRes;

					if (mCache != null) {
						openRes = mDataSource.execute(DataSource.IsolationLevel.None, txn -> {
							// Looks up an iterator stored for this query in the cache source.
							Result<Iterator<DTO>, DSErr> rIt = DataSourceCache.getIterator(mCache.getDataSource(), mDataSource, mQuery);

							if (rIt.isOk()) {
								if (mParent.doQuickReturns()) {
									synchronized (this) {
										// Cancels any earlier refresh so that only the latest
										// revalidation can queue a QuickRefresh.
										mQuickRefreshTask.interrupt();
										mQuickRefreshTask = Task.create(Exec.inLimitedBackground(), () -> {
											final Result<Iterator<DTO>, DSErr> R = rIt.get().revalidate();

											// A refresh cut short by interruption or destruction
											// queues nothing and reports Interrupted to its task.
											if (Thread.currentThread().isInterrupted() || mDestroyed.get() ||
													(R.hasErr() && Lang.traceContains(R.getErr(), InterruptedException.class))) {
												return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
											} else {
												// Queues the revalidated iterator or its error;
												// runOperation then clears the rows and rereads from
												// the new iterator.
												exec(new Operation(
														OpCode.QuickRefresh,
														R.isOk() ? R.get() : null,
														R.hasErr() ? R.getErr() : null
												));
											}

											return Result.none();
										});
									}

									// Cached rows are read at once while the background task
									// revalidates.
									return actionRead.apply(rIt.get());
								} else {
									// Without quick returns the cached iterator is revalidated in
									// place; on failure control falls through to a live query.
									final Result<Iterator<DTO>, DSErr> R = rIt.get().revalidate();

									if (R.isOk()) {
										return actionRead.apply(R.get());
									}
								}
							}

							// Reached when no cached iterator exists or synchronous revalidation
							// failed.
							return DS.query(mDataSource, mQuery, actionRead);
						});
					} else {
						openRes = mDataSource.execute(DataSource.IsolationLevel.None, txn ->
								DS.query(mDataSource, mQuery, actionRead));
					}

					// Checks the operation that opened this pass: an error on a Destroy pass ends
					// the thread quietly, any other error becomes a Failed event and the loop
					// waits for the next operation.
					if (openRes.hasErr()) {
						if (first.opCode == OpCode.Destroy) {
							mDestroyed.set(true);
							return;
						} else {
							dispatchErr(openRes.getErr());
						}
					}

					// Set by a Destroy handled in runOperation, which returns without error.
					if (mDestroyed.get()) {
						break;
					}
				}
			} catch (Throwable t) {
				// Marks the worker destroyed and rethrows on the main executor so the crash is not
				// lost with this thread.
				Exec.inMain().submit(() -> {
					mDestroyed.set(true);
					throw new Panic("unexpected crash, rethrow in main", t);
				});
			}
		}

		/**
		 * Processes operations against one iterator inside the open transaction, replacing the
		 * iterator after page reads or refreshes; it returns only for Destroy or when an Update or
		 * QuickRefresh cannot get an iterator.
		 */
		final Result runOperation(Operation operation, Iterator<DTO> initialIterator) {
			Iterator<DTO> iterator = initialIterator;

			while (true) {
				try {
					while (true) {
						boolean changed;

						switch (operation.opCode) {
							case ProvideIndex:
//								in case it already had been read ahead to this index
//								it could be at least partially available

								if (mResultCache.size() - 1 < operation.accessibleIndex) {
									int oldSize = -1;
									final Iterator<DTO> pageStartIterator = iterator;

									// Stops when the index is reachable or when a page adds no
									// rows, i.e. the source is exhausted.
									while (oldSize != mResultCache.size()) {
										oldSize = mResultCache.size();
										// Observers are not marked per page; a single event
										// follows the whole loop.
										iterator = readNextPage(iterator, false, false);

										if (mResultCache.size() - 1 >= operation.accessibleIndex) {
											break;
										}
									}

									// The iterator object changes only when readNextPage had to
									// revalidate and restart the rows, which calls for Invalidated
									// rather than Appended.
									changed = pageStartIterator != iterator;
									final boolean bChanged = changed;
									final List<DTO> snapshot = new ArrayList<>(mResultCache);

									post(() -> {
										++mToken;
										final DataSetChangedEvent e = new DataSetChangedEvent(
												mParent,
												bChanged ? DataSetChangedSignal.Invalidated : DataSetChangedSignal.Appended,
												mToken,
												Result.ok(snapshot)
										);

										for (DataSetObserver observer : mParent.mObservers) {
											observer.onDataSetChanged(e);
										}
									});
								} else {
									final List<DTO> snapshot = new ArrayList<>(mResultCache);
									post(() -> {
										++mToken;
										final DataSetChangedEvent e = new DataSetChangedEvent(
												mParent,
												DataSetChangedSignal.NoChanges,
												mToken,
												Result.ok(snapshot)
										);

										for (DataSetObserver observer : mParent.mObservers) {
											observer.onDataSetChanged(e);
										}
									});
								}

								break;

							case Destroy:
								// Stores the final position so a later cached iterator for the
								// same query can start from it.
								if (mUpdateCache && mCache != null) {
									DataSourceCache.putIterator(mCache.getDataSource(), mDataSource, mQuery, iterator);
								}

								mDestroyed.set(true);
								return Result.none();

							case NextPage:
								iterator = readNextPage(iterator, false, true);
								break;

							case Update:
								// A failed revalidation ends runOperation with that error, which
								// run reports as Failed.
								final Result<Iterator<DTO>, DSErr> R = iterator.revalidate();

								if (R.hasErr()) {
									return Result.err(R.getErr());
								}

								// Forced invalidation clears the rows, so the list restarts from
								// the first page.
								iterator = readNextPage(R.get(), true, true);
								break;

							case QuickRefresh:
								final Result<Iterator<DTO>, DSErr> RIt = operation.getRefreshIterator();

								if (RIt.hasErr()) {
									return Result.err(RIt.getErr());
								}

								iterator = readNextPage(RIt.get(), true, true);
								break;

							default:
								LoggerFactory.getLogger(getClass()).error("unkown opcode " + operation.opCode);
								throw new InternalError("unkown opcode " + operation.opCode);
						}

						// Blocks for the next request on the same iterator instead of reopening a
						// transaction.
						operation = mQueryQueue.take();
					}
				} catch (InterruptedException e) {
					// destroy() queues Destroy before it interrupts, so an interrupt is treated as Destroy
					operation = Operation.destroy();
				}
			}
		}

		/**
		 * Either runs the full emulated query (refreshDTOs null) or applies a list pushed back by
		 * the emulator through a QuickRefresh.
		 */
		private void getEmulatedResults(Result<List<DTO>, DSErr> refreshDTOs) {
			Result<List<DTO>, DSErr> REntries;

			// Lets the emulator deliver later lists as QuickRefresh operations; handed over only
			// when quick returns are on.
			final DataSourceQueryEmulator.QuickUpdateRunnable quickUpdate = new DataSourceQueryEmulator.QuickUpdateRunnable() {
				@Override
				public void redefine(Result<List<DTO>, DSErr> r) {
					exec(new Operation(OpCode.QuickRefresh, r.isOk() ? r.get() : null, r.hasErr() ? r.getErr() : null));
				}
			};

			final boolean bEmulatedLocal = refreshDTOs != null;

			if (!bEmulatedLocal) {
				REntries = mParent.mQueryEmulator.queryEntireList(new Progress<DataSourceQueryEmulationEvent>() {
					@Override
					public void publishProgress(DataSourceQueryEmulationEvent v) {
						if (mParent.mProgressCallback != null) {
							mParent.mProgressCallback.onProgress(v.getProgress(), v.getProcessedDTOs());
						}
					}

					@Override
					public boolean isInterrupted() {
						// Lets the emulator stop once the iterator is destroyed.
						return mDestroyed.get();
					}
				}, !mParent.doQuickReturns() ? null : quickUpdate);
			} else {
				REntries = refreshDTOs;
			}

			if (REntries.isOk()) {
				// An unchanged list produces no event and no cache write.
				if (dtosEqual(mResultCache, REntries.get())) {
					return;
				}

				mResultCache.clear();
				mResultCache.addAll(REntries.get());

				if (mParent.mPutDTOs && mCache != null) {
					final ArrayList<DTO> dtos = new ArrayList<>(REntries.get());

					Task.create(Exec.inLimitedBackground(), () -> {
						for (DTO dto : dtos) {
							DataSourceCache.putDTO(mCache.getDataSource(), dto);
						}
						return Result.none();
					});
				}

				mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

				// Pushed lists report Invalidated, a full emulated load reports Appended.
				final boolean invalidated = bEmulatedLocal;
				final List<DTO> snapshot = new ArrayList<>(mResultCache);

				post(() -> {
					++mToken;
					final DataSetChangedEvent e = new DataSetChangedEvent(
							mParent, invalidated ?
							DataSetChangedSignal.Invalidated : DataSetChangedSignal.Appended,
							mToken, Result.ok(snapshot));

					for (DataSetObserver observer : mParent.mObservers) {
						observer.onDataSetChanged(e);
					}
				});
			} else {
				dispatchErr(REntries.getErr());
			}
		}

		/**
		 * Compares element hash codes by position; lists of different size, and empty lists,
		 * always count as different, so an empty result still replaces the rows and notifies.
		 * Example: two lists whose elements have hashes 5 and 9 in the same order are equal.
		 */
		static boolean dtosEqual(List<DTO> a, List<DTO> b) {
			if (a.size() != b.size() || a.size() == 0) {
				return false;
			}

			for (int i = 0; i < a.size(); i++) {
				if (a.get(i).hashCode() != b.get(i).hashCode()) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Posts a Failed event carrying the error; the row list is left as it was.
		 */
		void dispatchErr(DSErr err) {
			post(() -> {
				++mToken;
				final DataSetChangedEvent e = new DataSetChangedEvent(mParent, DataSetChangedSignal.Failed, mToken,
						Result.err(err));

				for (DataSetObserver observer : mParent.mObservers) {
					observer.onDataSetChanged(e);
				}
			});
		}

		/**
		 * Every observer callback and token increment runs on the callback executor given at
		 * creation.
		 */
		void post(Runnable r) {
			mExecutorCallbacks.submit(r);
		}


		/**
		 * Reads up to one page, appends to the row list, updates the size hint and latest values,
		 * and optionally posts an event; it returns the iterator to continue from, which differs
		 * from the argument after a revalidation.
		 */
		Iterator<DTO> readNextPage(Iterator<DTO> iterator, boolean forceInvalidation, boolean markObservers) {
			if (forceInvalidation) {
				mResultCache.clear();
			}

			final Result<Long, DSErr> RSizeHint = iterator.getSizeHint();

			if (RSizeHint.isOk()) {
				mParent.mSizeHint = RSizeHint.get();

				if (mParent.mSizeHint < 0) {
//					no hint
					mParent.mSizeHint = 0;
				}
			}

			// Falls back to 13 rows when the query sets no page size.
			long reads = mQuery.getPageSize().get(13L);

			Result<Long, DSErr> rR;
			Result<DTO, DSErr> R;

			long fetched = 0;
			final ArrayList<DTO> observerCache = new ArrayList<>();

			while (reads > 0) {
				// The result is the number of steps actually moved; zero or less means the end was
				// reached.
				rR = iterator.move(1);

				if (rR.isOk()) {
					final long num = rR.get();

					if (num <= 0) {
//						no more results
						break;
					}

					R = iterator.getCurrent();

					if (R.isOk()) {
						observerCache.add(R.get());
						mResultCache.add(R.get());

						++fetched;
						--reads;
					} else if (R.getErr().getType() != DSErr.DSErrType.IteratorInvalidated) {
						dispatchErr(R.getErr());
						// Rows read before the error stay in the row list, but latest values are
						// not republished and no success event follows.
						return iterator;
					}
				} else {
					// On invalidation the page restarts from scratch on a revalidated iterator,
					// clearing the rows and forcing an Invalidated signal.
					if (rR.getErr().getType() == DSErr.DSErrType.IteratorInvalidated) {
						final Result<Iterator<DTO>, DSErr> RRevalidated = iterator.revalidate();

						if (RRevalidated.hasErr()) {
							dispatchErr(RRevalidated.getErr());
							return iterator;
						}

						reads = mQuery.getPageSize().get(13L);
						forceInvalidation = true;
						iterator = RRevalidated.get();
						mResultCache.clear();
					} else {
						dispatchErr(rR.getErr());
						return iterator;
					}
				}
			}

			// Writes only the rows read in this call to the cache, in a background task.
			if (mParent.mPutDTOs && mCache != null) {
				Task.create(Exec.inLimitedBackground(), () -> {
					for (DTO dto : observerCache) {
						DataSourceCache.putDTO(mCache.getDataSource(), dto);
					}
					return Result.none();
				});
			}

			mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

			if (markObservers) {
				final List<DTO> threadCache = new ArrayList<>(mResultCache);

				// Example: forced invalidation gives Invalidated; no invalidation with 0 rows
				// fetched gives NoChanges; 13 rows fetched gives Appended.
				final DataSetChangedSignal signal = forceInvalidation ?
						DataSetChangedSignal.Invalidated : fetched == 0 ?
						DataSetChangedSignal.NoChanges : DataSetChangedSignal.Appended;

				post(() -> {
					++mToken;
					final DataSetChangedEvent e = new DataSetChangedEvent(mParent, signal, mToken, Result.ok(threadCache));

					for (DataSetObserver observer : mParent.mObservers) {
						observer.onDataSetChanged(e);
					}
				});
			}

			return iterator;
		}
	}

	private enum OpCode {
		Destroy, Update, NextPage, ProvideIndex, QuickRefresh
	}

	/**
	 * Index is -1 for operations other than ProvideIndex; only the refresh constructors fill one
	 * of the two refresh results.
	 */
	static class Operation {
		final OpCode opCode;
		final long accessibleIndex;
		Result<List<DTO>, DSErr> refreshDTOs;
		Result<Iterator<DTO>, DSErr> refreshIterator;

		private Operation(OpCode opCode, long index) {
			this.opCode = opCode;
			this.accessibleIndex = index;
		}

		/**
		 * Used for emulator pushes; a non-null error takes precedence over the list.
		 */
		Operation(OpCode code, List<DTO> refreshDTOs, DSErr err) {
			opCode = code;
			accessibleIndex = 0;

			if (err != null) {
				this.refreshDTOs = Result.err(err);
			} else {
				this.refreshDTOs = Result.ok(refreshDTOs);
			}
		}

		/**
		 * Used for background revalidations of a cached iterator; a non-null error takes
		 * precedence over the iterator.
		 */
		Operation(OpCode code, Iterator<DTO> refreshIterator, DSErr err) {
			opCode = code;
			accessibleIndex = 0;

			if (err != null) {
				this.refreshIterator = Result.err(err);
			} else {
				this.refreshIterator = Result.ok(refreshIterator);
			}
		}

		public Result<List<DTO>, DSErr> getRefreshDTOs() {
			return refreshDTOs;
		}

		public Result<Iterator<DTO>, DSErr> getRefreshIterator() {
			return refreshIterator;
		}

		public static Operation destroy() {
			return new Operation(OpCode.Destroy, -1);
		}

		public static Operation update() {
			return new Operation(OpCode.Update, -1);
		}

		public static Operation nextPage() {
			return new Operation(OpCode.NextPage, -1);
		}

		public static Operation provideEntryAt(long index) {
			return new Operation(OpCode.ProvideIndex, index);
		}
	}

	private interface Adapter<V> {
		int getCount();

		V getView(int position);

		void registerDataSetObserver(Runnable observer);

		int getViewType(int position);

		int getViewTypeCount();
	}


	/**
	 * Forwarded to the ProgressCallback while the emulator loads the whole list.
	 */
	public static final class DataSourceQueryEmulationEvent {
		private final float mProgress;
		private final int mProcessedDTOs;

		DataSourceQueryEmulationEvent(float progress, int processedDTOs) {
			this.mProgress = progress;
			this.mProcessedDTOs = processedDTOs;
		}

		public float getProgress() {
			return mProgress;
		}

		public int getProcessedDTOs() {
			return mProcessedDTOs;
		}
	}

	public interface DataSetObserver {
		/**
		 * the callback is dispatched on the executor given to the iterator
		 *
		 * @param e data set changed event containing the current available data
		 */
		void onDataSetChanged(DataSetChangedEvent e);
	}

	/**
	 * Entries are a copy made on the worker thread, and the token orders events from one iterator.
	 */
	public static final class DataSetChangedEvent {
		private final AsyncIterator mIterator;
		private final DataSetChangedSignal mType;
		private final long mToken;
		private final Result<List<DTO>, DSErr> mREntries;

		private DataSetChangedEvent(
				AsyncIterator iterator,
				DataSetChangedSignal type,
				long token,
				Result<List<DTO>, DSErr> rEntries
		) {
			this.mIterator = iterator;
			this.mType = type;
			this.mToken = token;
			this.mREntries = rEntries;
		}

		public AsyncIterator getIterator() {
			return mIterator;
		}

		public Result<List<DTO>, DSErr> getEntries() {
			return mREntries;
		}

		public long getToken() {
			return mToken;
		}

		public DataSetChangedSignal getType() {
			return mType;
		}
	}

	public enum DataSetChangedSignal {
		/**
		 * reading the entries failed, the event carries the error
		 */
		Failed,

		/**
		 * new entries have been appended
		 */
		Appended,

		/**
		 * the latest items may have changed so global invalidation is needed
		 */
		Invalidated,

		/**
		 * the iterator have not changed its position so the result state is the same as before
		 */
		NoChanges
	}
}
