package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;

import io.IOErr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.ThreadSafe;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.implementations.DataSourceCache;

/**
 * This class can be used to create a scaled, rotated or otherwise adjusted image.
 * <p>This powerful class also integrates a cache into the pipeline.
 * <p>Instances of this class are thread safe, if the given {@link BitmapRasterizer} and {@link LookAndFeelOptions} are
 * thread safe, too.
 * @param <E> any options which are thread safe
 */
public final class BitmapLookAndFeel<E extends BitmapLookAndFeel.LookAndFeelOptions> {
	private static boolean sVerboseDebug;
	/**
	 * Preflight threads are grouped under the uppermost thread group, so they are not tied to the
	 * group of whichever thread first loads this class.
	 */
	private static ThreadGroup mPreflightGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),
			BitmapLookAndFeel.class.getName() + ".preflight");
	private static final Executor sPreflightDecode;
	
	static {
		// Twice the processor count, e.g. 16 threads on 8 cores, because each wrapping task blocks
		// its thread while awaiting the low-priority and background executors.
		sPreflightDecode = Exec.from(new ForkedExecutorService(Runtime.getRuntime().availableProcessors() * 2, mPreflightGroup));
	}
	
	public interface LookAndFeelOptions {
		/**
		 * Because the look and feel bitmap will be used for a specific context (e.g. view-holder, view pager), it is
		 * optimized for a specific pixel density.
		 *
		 * @return Get the optimized pixel density this bitmap is optimized for. If your looks always the same, choose
		 * MDpi as default.
		 */
		Scale getScale();
		
		/**
		 * Normally, that should always be a constant value.
		 *
		 * @return Any number to differentiate different option classes.
		 */
		int getVersion();
		
		/**
		 * Provides a tip, that it might be more efficient to let the decoder pre rotate instead of doing a
		 * bitmap translation.
		 * Note that a pre-rotation might fail, depending on the used
		 * {@link BitmapRasterizer}.
		 * @return True, if you would prefer native decoder rotation.
		 */
		boolean isPreferPreRotate();
		
		/**
		 * Provides a tip, if quality should be exact as possible. The controller will favor a dithering/interpolation
		 * if the quality is not preferred. e.g. to provide a scaled thumbnail.
		 * @return True, if it is preferred that computations should be exact.
		 */
		boolean isPreferQuality();
	}
	
	/**
	 * This interface creates a bitmap from the decoded representation, belonging to the constraints described by the
	 * given {@link LookAndFeelOptions}.
	 * @param <E>
	 */
	public interface BitmapRasterizer<E extends LookAndFeelOptions> {
		/**
		 * @param options
		 * @param decoded the decoded bitmap. The argument itself is never null.
		 * @return a vendor specific bitmap, e.g. AndroidBitmap or StaticIcon, which should belong to the target
		 * graphics.
		 * @throws OutOfMemoryError if the texture buffer could not be created, i.e. the texture buffer does not fit into
		 *                          any device support range.
		 */
		IBitmap createBitmap(E options, IBitmap decoded) throws OutOfMemoryError;
	}
	
	/**
	 * Loads a bitmap from an original data source and, depending on its {@link CacheUsage}, a cache data source.
	 */
	public interface BitmapLoader extends ThreadSafe {
		CacheUsage getCacheUsage();
		
		/**
		 * Allows explicitely to prepare the cache
		 */
		@Nullable Path onPrepareCache(BitmapLookAndFeel<?> surface,
				DataSourceTransaction originalTransaction,
				Id originalId,
				DataSourceTransaction cacheTransaction) throws PreparationFailedException;
		
		/**
		 * The interface load method can not provide a Progress, one which should be a cancelled result. Thus, don't care
		 * about exceptions or IO errors. If there are any problems, just return a result with meaningful data.
		 */
		AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> surface,
				DataSourceTransaction originalTransaction,
				Id originalId,
				@Nullable DataSourceTransaction cacheTransaction,
				@Nullable Path preparedCache);
		
	}
	
	/**
	 * Flags for the deprecated load methods.
	 * @deprecated use a {@link BitmapLoader} instead, e.g. one of {@link StandardBitmapLoader}.
	 */
	@Deprecated
	public enum LoadFlag {
		Offline,                          // will not load assets or remote resources
		UseSizeEstimation,                // the standard is to use decodeBounds for getting original dimensions
		NotSloppy,                        // deactivate any approximations and thumb rendering
		OptimizeLocalDataSource,          // tries to read and access roots local, if possible
		WriteCachePreview128,             // while caching, write an additional 128px preview always
		WriteCacheLnF,                    // while caching, write an additional LnF version cache
		WriteCacheDTO,                    // while caching, write an additional DTO version cache
		WriteCacheThumb,                  // while caching, write an additional decoded thumbnail cache
		WriteCacheBlob,                   // while caching, write an additional raw original cache
		EstimateTransparency,             // deal with transparency in bitmaps
		IgnoreTransparency,               // interpret all bitmaps as opaque
		UseThumbnails,                    // sloppy: just provide the best approximation
		OptimizeHighLatencyThumbnails,    // optimize transfer of thumbnail endpoints only
		OptimizeHighLatencyDTO,           // optimize transfer of original endpoints only
		VerifyRevision                    // verify that unchanged status of resources are still unchanged
	}
	
	public static class PreparationFailedException extends Exception {
		public PreparationFailedException( Throwable rootCause) {
			super(rootCause);
		}
	}
	
	/**
	 * What kind of cache is used by the BitmapLoader.
	 */
	public enum CacheUsage {
		/**
		 * The cache will not be accessed at all.
		 */
		Ignored,
		/**
		 * The cache is required to exist and to be accessed before the load could be performed. E.g. if the original
		 * data can not be accessed by IO inputstreams at all.
		 */
		Required
	}
	
	public enum BitmapResultState {
		/**
		 * It is ok: in this case, high quality was requested and the loader returned such an image.
		 */
		Ok,
		/**
		 * The user requested a high res image but this image just matches another revision.
		 */
		SloppyRevisionMismatch,
		/**
		 * The user requested a high res image but i.e. only a low resolution blob was returned.
		 */
		SloppyLowResOriginal,
		/**
		 * The user requested a compressed low res image but only a low res thumbnail was returned.
		 */
		@Deprecated SloppyLowResThumb,
		/**
		 * The user requested a high res image but the original resource could not be accessed. The thumb was returned
		 * instead.
		 */
		SloppyDecErr,
		/**
		 * The bitmap could not be loaded at all.
		 */
		Failed,
		/**
		 * The task was cancelled manually or by the system due to unavailability of resources.
		 */
		Cancelled
	}
	
	/**
	 * This result class possesses a bitmap and/or decoder errors. The state tells how exact the result is, so it is
	 * up to a creator of a super result to decide, if the sloppyness is enough.
	 */
	public static final class AdvancedBitmapResult {
		
		private BitmapResultState mState;
		private final List<DecErr> mDecErrs = new ArrayList<>();
		private Optional<IBitmap> mBmp = Optional.none();
		private Optional<DTO> mDTO = Optional.none();
		
		private AdvancedBitmapResult() {
			// empty
		}
		
		/**
		 * Exact means a bitmap with no recorded decoder errors, whatever the state says.
		 */
		private boolean isExact() {
			return mDecErrs.size() == 0 && mBmp.isPresent();
		}
		
		private boolean hasBitmap() {
			return mBmp.isPresent();
		}
		
		/**
		 * This will also mark the result as sloppy.
		 */
		private AdvancedBitmapResult makeSloppy(DSErr err) {
			return makeSloppy(DecErr.fromDataSource(err));
		}
		
		/**
		 * Returns a copy and leaves this result unchanged. The copy shares the same bitmap
		 * instance and always gets SloppyDecErr, even if this result was Ok.
		 */
		private AdvancedBitmapResult makeSloppy(DecErr err) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mDTO = mDTO;
			res.mDecErrs.addAll(mDecErrs);
			res.mBmp = mBmp;
			res.mDecErrs.add(err);
			res.mState = BitmapResultState.SloppyDecErr;
			return res;
		}
		
		public Optional<DTO> getDTO() {
			return mDTO;
		}
		
		public Optional<IBitmap> getBitmap() {
			return mBmp;
		}
		
		/**
		 * Keeps the old state and errors and only swaps the bitmap. The old bitmap is not
		 * destroyed here.
		 */
		public static AdvancedBitmapResult withNewBitmap(AdvancedBitmapResult oldRes, IBitmap bmp) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mBmp = Optional.some(bmp);
			res.mDecErrs.addAll(oldRes.mDecErrs);
			res.mDTO = oldRes.mDTO;
			res.mState = oldRes.mState;
			return res;
		}
		
		/**
		 * Same as withNewBitmap, but the state is forced to SloppyDecErr.
		 */
		public static AdvancedBitmapResult withNewBitmapSloppyDecErr(AdvancedBitmapResult oldRes, IBitmap bmp) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mBmp = Optional.some(bmp);
			res.mDecErrs.addAll(oldRes.mDecErrs);
			res.mDTO = oldRes.mDTO;
			res.mState = BitmapResultState.SloppyDecErr;
			return res;
		}
		
		/**
		 * Creates a new result, from a low res thumbnail.
		 */
		private static AdvancedBitmapResult lowResLimitedCache(IBitmap thumb) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.SloppyLowResThumb;
			res.mBmp = Optional.some(thumb);
			return res;
		}
		
		public static AdvancedBitmapResult lowResOriginal(IBitmap thumb) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.SloppyLowResOriginal;
			res.mBmp = Optional.some(thumb);
			return res;
		}
		
		/**
		 * Creates a new result, from a high res source.
		 */
		public static AdvancedBitmapResult ok(IBitmap r) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.Ok;
			res.mBmp = Optional.some(r);
			return res;
		}
		
		private static AdvancedBitmapResult mismatch(IBitmap r, String actualRev, String expectedRev) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.SloppyRevisionMismatch;
			res.mBmp = Optional.some(r);
			return res;
		}
		
		private static AdvancedBitmapResult sloppy(IBitmap r, DSErr err) {
			return sloppy(r, DecErr.fromDataSource(err));
		}
		
		private static AdvancedBitmapResult sloppy(IBitmap r, DecErr err) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.SloppyDecErr;
			res.mDecErrs.add(err);
			res.mBmp = Optional.some(r);
			return res;
		}
		
		/**
		 * A cancelled result carries neither a bitmap nor an error.
		 */
		public static AdvancedBitmapResult cancelled() {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = BitmapResultState.Cancelled;
			return res;
		}
		
		/**
		 * Creates a failed result. Interruptions are reported as cancelled.
		 */
		public static AdvancedBitmapResult failed(DecErr err) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = Lang.match(err,
					Lang.unmatched(p -> BitmapResultState.Failed),
					
					Lang.is(InterruptedException.class,
							ie -> BitmapResultState.Cancelled
					),
					Lang.is(IOErr.class, IOErr.IOErrType.Interrupt,
							ioErr -> BitmapResultState.Cancelled
					)
			);
			res.mDecErrs.add(err);
			return res;
		}
		
		public static AdvancedBitmapResult failedDec(List<DecErr> err) {
			AdvancedBitmapResult res = new AdvancedBitmapResult();
			res.mState = Lang.match(err,
					Lang.unmatched(p -> BitmapResultState.Failed),
					
					Lang.is(InterruptedException.class,
							ie -> BitmapResultState.Cancelled
					),
					Lang.is(IOErr.class, IOErr.IOErrType.Interrupt,
							ioErr -> BitmapResultState.Cancelled
					)
			);
			res.mDecErrs.addAll(err);
			return res;
		}
		
		/**
		 * Creates a failed result. Interruptions are reported as cancelled.
		 */
		public static AdvancedBitmapResult failed(DSErr err) {
			return failed(DecErr.fromDataSource(err));
		}
		
		public static AdvancedBitmapResult failedDS(List<DSErr> err) {
			return failedDec(DecErr.fromDataSource(err));
		}
		
		public BitmapResultState getState() {
			return mState;
		}
		
		/**
		 * Read-only view. The list itself is only filled by the factories of this class.
		 */
		public List<DecErr> getDecoderError() {
			return Collections.unmodifiableList(mDecErrs);
		}
	}
	@Deprecated
	private Set<LoadFlag> convertFlags(LoadFlag[] flags) {
		// Duplicate flags collapse in the set. A null element in the array makes TreeSet throw a
		// NullPointerException.
		Set<LoadFlag> tmp = new TreeSet<>();
		for (LoadFlag f : flags) {
			tmp.add(f);
		}
		return tmp;
	}
	
	private String mDescriptor;
	/**
	 * Fixed quality used when writing compressed images, readable only within this package.
	 */
	private final int mCompressQuality = 95;
	private final E mOptions;
	private final BitmapRasterizer<E> mRasterizer;
	
	private final IGraphics mGraphics;
	
	public BitmapLookAndFeel(
			IGraphics graphics,
			E options,
			BitmapRasterizer<E> rasterizer) {
		mOptions = options;
		mRasterizer = rasterizer;
		mGraphics = graphics;
	}
	
	public E getOptions() {
		return mOptions;
	}
	
	/**
	 * This creates a scaled and rotated bitmap from a decoded representation, implicitely applying all options by
	 * using
	 * {@link BitmapRasterizer}.
	 * Use the returned bitmap to draw the stuff or write it in any way. It is up to the caller to
	 * destroy the returned bitmap instance.
	 *
	 * @return a new instance of bitmap, ready to use.
	 */
	public Result<IBitmap, DecErr> execute(IBitmap decoded) {
		try {
			IBitmap result;
			// A rasterizer not marked ThreadSafe is serialized by locking on the rasterizer
			// itself, so every instance sharing it waits on the same lock.
			if (mRasterizer instanceof ThreadSafe) {
				result = mRasterizer.createBitmap(mOptions, decoded);
			} else {
				synchronized (mRasterizer) {
					result = mRasterizer.createBitmap(mOptions, decoded);
				}
			}
			// make a very basic safety check that the bitmap belongs to our graphics
			
			if (result.getGraphics() != getGraphics()) {
				LoggerFactory.getLogger(getClass())
						.warn("the rasterizer {} returned a bitmap in the wrong context", mRasterizer);
				IBitmap bmp = UtilBitmap.copy(getGraphics(), result);
				result.destroy();
				
				return Result.ok(bmp);
			}
			
			return Result.ok(result);
			
		} catch (OutOfMemoryError t) {
			return Result.err(new DecErr(DecErrType.OutOfMemory, "failed to raster the buffer"));
		}
	}
	
	/**
	 * @deprecated use {@link #execute(DataSourcePool, Id, BitmapLoader)}
	 */
	@Deprecated
	public Result<IBitmap, DecErr> execute(DataSource ds, Id id) {
		return execute(ds, id, true, true, new TaskContext<Float>() {
			@Override
			public boolean isInterrupted() {
				return false;
			}
			
			@Override
			public void publishProgress(Float progress) {
			
			}
		});
	}
	
	@Deprecated
	public Result<IBitmap, DecErr> execute(DataSource ds, Id id, boolean precisePixelOptimization, boolean use256Cache,
			TaskContext<Float> NULLOBJ) {
		// Always uses the exact loader. The boolean arguments and the task context have no effect.
		AdvancedBitmapResult res = execute(DataSourcePool.create(ds), id, StandardBitmapLoader.EXACT);
		
		if (res.getBitmap().isPresent()) {
			return Result.ok(res.getBitmap().get());
		}
		// No bitmap and no error would leave nothing to return, which is treated as a broken
		// loader.
		if (res.getDecoderError().isEmpty()) {
			throw new Panic();
		}
		// Only the first decoder error is passed on; later ones are dropped.
		return Result.err(res.getDecoderError().get(0));
	}
	
	/**
	 * Try to return the best cache result including original data, cached thumbnails and resized or rasterized
	 * cachepreviews.
	 *
	 * @deprecated use {@link #execute(DataSourcePool, Id, BitmapLoader)}
	 */
	@Deprecated
	public AdvancedBitmapResult executeFromCache(DataSource ds, Id id, LoadFlag... flags) {
		return execute(DataSourcePool.create(ds), id, null, flags);
	}
	
	/**
	 * This executes a bitmap load by using a pool of datasources, where the cache might collide with the original.
	 */
	@Deprecated
	public AdvancedBitmapResult execute(DataSourcePool pool,
			Id id,
			TaskContext<Float> task,
			LoadFlag... flags) {
		
		// Offline takes precedence over NotSloppy. Every other flag is ignored, and without either
		// of these two the sloppy loader is used.
		Set<LoadFlag> flagSet = convertFlags(flags);
		if (flagSet.contains(LoadFlag.Offline)) {
			return execute(pool, id, StandardBitmapLoader.OFFLINE);
		}
		if (flagSet.contains(LoadFlag.NotSloppy)) {
			return execute(pool, id, StandardBitmapLoader.EXACT);
		}
		
		return execute(pool, id, StandardBitmapLoader.SLOPPY);
	}
	
	/**
	 * Tries to load the bitmap according to the given loader. Returns an immediat result.
	 */
	public AdvancedBitmapResult execute(DataSourcePool pool, Id id, BitmapLoader loader) {
		DataSource originalDS = pool.getDataSource(id).asNullable();
		if (originalDS == null) {
			return AdvancedBitmapResult
					.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable")
							.setFailedId(id));
		}
		
		DataSource cacheDS = pool.getCache().asNullable();
		
		// Required without a cache fails before any transaction is opened. An unknown CacheUsage
		// constant is a Panic.
		switch (loader.getCacheUsage()) {
			case Required:
				if (cacheDS == null) {
					return AdvancedBitmapResult
							.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader)
									.setFailedId(id));
				}
				break;
			case Ignored:
				break;
			default:
				throw new Panic();
		}
		
		// The cache transaction is opened inside the original one, so both are open while
		// onPrepareCache and onLoad run. Preparation always runs before the load, and its path is
		// passed to it. If a cache exists, it is opened and prepared even when the loader reports
		// Ignored.
		Result<AdvancedBitmapResult, DSErr> res = DS.executeTransaction(originalDS,
				DataSource.IsolationLevel.Default, original -> {
					if (cacheDS != null) {
						return DS.executeTransaction(cacheDS, DataSource.IsolationLevel.Default,
								cache -> {
									try {
										return Result.ok(loader.onLoad(this, original,
												id, cache, loader.onPrepareCache(this, original, id, cache)));
									} catch (PreparationFailedException e) {
										return Result.ok(AdvancedBitmapResult.failed(
												new DecErr(DecErrType.Executor,
														new AsyncErr(AsyncErr.AsyncErrType.Failed, e))));
									}
								}
						);
					} else {
						// Reached only when the pool has no cache, which Required already ruled
						// out, so the loader gets null for both cache arguments.
						return Result.ok(loader.onLoad(this, original,
								id, null, null));
					}
				});
		
		// Errors from opening or running a transaction become a failed result, so this method
		// never returns null.
		if (res.hasErr()) {
			return AdvancedBitmapResult.failed(res.getErr());
		}
		
		return res.get();
	}
	
	/**
	 * Loads asynchronously: the wrapping task runs in the preflight executor, the cache preparation in a low priority
	 * executor and the load itself in a background executor.
	 */
	public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(DataSourcePool pool, Id id, BitmapLoader loader) {
		return asyncExecute(pool, id,
				sPreflightDecode,
				Exec.inLowPriority(),
				Exec.inBackground(),
				loader);
	}
	
	/**
	 * Returns a decoded thumbnail which wants to be low as possible in latency. The stream will be directly read
	 * without
	 * any checks for revision mismatch.
	 */
	@Nullable public AdvancedBitmapResult decodeThumbnail(DataSourcePool pool, Id id) {
		DataSource cacheDS = pool.getCache().asNullable();
		if (cacheDS == null) {
			return null;
		}
		
		// The path depends on getOptionsHash, so only thumbnails written for equal options and
		// rasterizer are found.
		Path path = DataSourceCache.getCachePath(id, getOptionsHash());
		
		ImageDecoderOptions opts = ImageDecoderOptions.simple();
		
		// do not care about anything else, just try to decode as low latency as possible
		Result<Result<IBitmap, DecErr>, DSErr> res = DS.executeTransaction(cacheDS, DataSource.IsolationLevel.Default, t -> {
			return t.getAbstraction(DSPathRead.class).get().read(path, in -> {
				return Result.ok(UtilBitmap.decodeBitmap(getGraphics(), in, opts));
			});
		});
		
		// Every problem, including a missing cache, a read error or a decode error, yields null
		// rather than a failed result.
		if (res.isOk() && res.get().isOk()) {
			return AdvancedBitmapResult.ok(res.get().get());
		}
		
		return null;
	}
	
	/**
	 * Tries to load the bitmap according to the given loader. Returns a future immediately. The wrapping task, which
	 * holds the transactions of the original and the cache datasource, runs in the cacheExecutor, the cache
	 * preparation in the originalExecutor and the load itself in the decodeExecutor. Note that a general cancel could
	 * not guarantee that any contained AdvancedBitmapResult is fully cleaned up (e.g. destroyed), because it is a
	 * fully async operation.
	 */
	private TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(
			DataSourcePool pool,
			Id id,
			Executor cacheExecutor,
			Executor originalExecutor,
			Executor decodeExecutor, BitmapLoader loader) {
		
		// create a wrapping task to access one of the dataSource exectuors
		return TaskWithProgress.create(cacheExecutor, Float.class, task -> {
			DataSource originalDS = pool.getDataSource(id).asNullable();
			if (originalDS == null) {
				return Result.ok(AdvancedBitmapResult
						.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable")
								.setFailedId(id)));
			}
			
			DataSource cacheDS = pool.getCache().asNullable();
			
			switch (loader.getCacheUsage()) {
				case Required:
					if (cacheDS == null) {
						return Result.ok(AdvancedBitmapResult
								.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader)
										.setFailedId(id)));
					}
					break;
				case Ignored:
					break;
				default:
					throw new Panic();
			}
			
			// Interruption is reported as an error chain ending in IOErr Interrupt, so a consumer
			// passing it to failed() gets Cancelled rather than Failed. This check runs before any
			// transaction is opened.
			if (task.isInterrupted()) {
				return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io,
						new IOErr(IOErr.IOErrType.Interrupt,
								new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
			}
			
			Result<AdvancedBitmapResult, DSErr> dsRes = DS.executeTransaction(originalDS,
					DataSource.IsolationLevel.Default,
					originalDSTx -> {
						if (cacheDS != null) {
							return DS.executeTransaction(cacheDS,
									DataSource.IsolationLevel.Default,
									cacheDSTx -> {
										// prepare the cache first, the root path stands for no prepared cache
										Result<Path, ? extends Err> prepRes = Task.create(originalExecutor, () -> {
											try {
												Path prepared = loader.onPrepareCache(this, originalDSTx, id, cacheDSTx);
												return Result.ok(prepared == null ? Path.getRoot() : prepared);
											} catch (PreparationFailedException e) {
												return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
											}
										}).await();
										if (prepRes.hasErr()) {
											return Result
													.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, prepRes.getErr())));
										}
										
										Path preparedCache = prepRes.get().equals(Path.getRoot()) ? null : prepRes.get();
										
										// Checked again after the possibly slow preparation, so a
										// cancelled task does not start decoding. The error leaves
										// the transaction and is turned into a failed result
										// below.
										if (task.isInterrupted()) {
											return Result.err(new DSErr(DSErr.DSErrType.ChannelError,
													new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io,
															new IOErr(IOErr.IOErrType.Interrupt,
																	new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
										}
										
										// The load runs on decodeExecutor but still inside both
										// transactions, which stay open until await returns. An
										// executor error becomes a failed result of type Executor,
										// not a transaction error.
										Result<AdvancedBitmapResult, ? extends Err> loadRes = Task.create(decodeExecutor,
												() -> Result.ok(loader.onLoad(this, originalDSTx, id, cacheDSTx, preparedCache))
										).await();
										if (loadRes.hasErr()) {
											return Result
													.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, loadRes.getErr())));
										}
										
										return Result.ok(loadRes.get());
									});
						} else {
							// start the loader work unit, without transaction of the cache
							Result<AdvancedBitmapResult, ? extends Err> decRes = Task.create(decodeExecutor,
									() -> Result.ok(loader.onLoad(this, originalDSTx, id, null, null))).await();
							if (decRes.hasErr()) {
								return Result
										.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, decRes.getErr())));
							}
							
							return Result.ok(decRes.get());
						}
					});
			
			// Transaction errors are folded into a failed result, so this task reports ordinary
			// failures as a successful Result holding an AdvancedBitmapResult.
			if (dsRes.hasErr()) {
				return Result.ok(AdvancedBitmapResult.failed(dsRes.getErr()));
			}
			
			return Result.ok(dsRes.get());
		});
	}
	
	/**
	 * Tries to load the bitmap according to the given flags. The given executor is not used.
	 */
	@Deprecated
	public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(Executor executor, DataSourcePool pool, Id id,
			LoadFlag... flags) {
		Set<LoadFlag> flagSet = convertFlags(flags);
		if (flagSet.contains(LoadFlag.Offline)) {
			return asyncExecute(pool, id, StandardBitmapLoader.OFFLINE);
		}
		if (flagSet.contains(LoadFlag.NotSloppy)) {
			return asyncExecute(pool, id, StandardBitmapLoader.EXACT);
		}
		
		return asyncExecute(pool, id, StandardBitmapLoader.SLOPPY);
	}
	
	@Deprecated
	public TaskWithProgress<Result<IBitmap, DecErr>, Float> asyncExecute(
			Executor service,
			DataSource ds,
			Id id,
			boolean NULL1,
			boolean NULL2) {
		// Runs the deprecated blocking load on the given executor and never reports progress.
		return TaskWithProgress.create(service, Float.class, task -> {
			return Result.ok(execute(ds, id, NULL1, NULL2, task));
		});
	}
	
	/**
	 * Computes a string key for this options and rasterizer pair once and caches it in
	 * mDescriptor. The key names cache entries, so two instances with equal getter values and the
	 * same rasterizer class share cached bitmaps. Without synchronization, concurrent first calls
	 * may each compute it; the last write wins.
	 */
	public String getOptionsHash() {
		if (mDescriptor == null) {
			HashCalculator hashCalculator = Objects.getHashCalculator();
			
			Class<? extends LookAndFeelOptions> clazz = mOptions.getClass();
			
			Method[] methods = clazz.getMethods();
			
			// getMethods returns methods in no guaranteed order, so they are sorted by name to
			// keep the hash stable across runs and platforms.
			Arrays.sort(methods, (m1, m2) -> m1.getName().compareTo(m2.getName()));
			
			// The rasterizer class name is hashed first, so equal options rasterized differently
			// never share a cache key.
			hashCalculator.update(mRasterizer.getClass().getName());
			
			for (Method method : methods) {
				// Only methods without type parameters or parameters whose names start with "get" or
				// "is" are invoked. Inherited getters such as getClass also pass this filter.
				if (method.getTypeParameters().length > 0 || method.getParameterTypes().length > 0 ||
						(!method.getName().startsWith("get") && !method.getName().startsWith("is"))) {
					// Skipped methods are logged only when verbose debugging is on.
					if (sVerboseDebug) {
						LoggerFactory.getLogger(getClass()).warn("this method is not a getter: {}", method);
					}
					continue;
				}
				
				try {
					Object o = method.invoke(mOptions);
					// Null getter values add nothing, so a null value and an absent getter produce
					// the same hash.
					if (o == null) {
						continue;
					}
					
					// Only Integer, Float, Double, Long, Boolean, String and Hashable values feed
					// the hash. Any other return type is printed and ignored, so changing such a
					// value does not change the cache key.
					Lang.match(o,
							Lang.unmatched_((p) -> Lang.println("unkown type, this value is invariant {}", p)),
							Lang.is_(Integer.class, val -> hashCalculator.update(val.intValue())),
							Lang.is_(Float.class, val -> hashCalculator.update(val)),
							Lang.is_(Double.class, val -> hashCalculator.update(val.doubleValue())),
							Lang.is_(Long.class, val -> hashCalculator.update(val.longValue())),
							Lang.is_(Boolean.class, val -> hashCalculator.update(val)),
							Lang.is_(String.class, val -> hashCalculator.update(val)),
							Lang.is_(Hashable.class, h -> hashCalculator.update(h))
					);
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				} catch (InvocationTargetException e) {
					throw new Panic(e); // wrap it
				}
			}
			
			mDescriptor = hashCalculator.getHash();
			
		}
		
		return mDescriptor;
	}
	
	int getCompressQuality() {
		return mCompressQuality;
	}
	
	public IGraphics getGraphics() {
		return mGraphics;
	}
}
