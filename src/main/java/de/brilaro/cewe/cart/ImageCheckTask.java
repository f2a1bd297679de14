/*
 * Checks one image or video QR code area of a project on a worker thread, and adds what it finds
 * to counters and "representative" references that all tasks of the same run share. call()
 * resolves the resource id and probes whether it can be read. On failure it sorts the error into
 * access-denied, not-found and inaccessible buckets, and it retries throttled remote sources. For
 * a readable still image it then compares the DPI with the article's threshold and estimates the
 * memory needed to decode it. Each bucket keeps an atomic count plus a group, area and exception
 * taken from the failing task with the lowest sequence number, written under a lock on one of that
 * bucket's references, and every finished call advances the shared progress counter.
 */
package de.brilaro.cewe.cart;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSRemote;

final class ImageCheckTask implements Callable<Result<None, ? extends Err<?>>> {
	/**
	 * True when img is a QR code that stands for a video. The task then checks the video URI from
	 * the linked video properties and skips the DPI and memory checks.
	 */
	final boolean										isVideoArea;
	final AreaImage										img;
	final DataSourcePool								pool;
	final AtomicInteger									countFileAccessDenied;
	final Map											imgAccessDeniedIds;
	final Area											area;
	final RefObject<GroupId>							grpIdAccessDenied;
	final AtomicInteger									syncCountFileAccessDenied;
	/**
	 * 1-based position of this task in document order, assigned by the caller from syncCounter. A
	 * lower value wins the representative slot of each bucket, so the reported area does not
	 * depend on which thread finishes first.
	 */
	final int											myCounter;
	final GroupId										gid;
	final RefObject<Area>								imgAccessDenied;
	final RefObject<Throwable>							exDenied;
	/**
	 * Shared by all tasks of one run, so back-off sleeps for a throttled source are queued per
	 * data source.
	 */
	final UtilCheck.SleepHandler						sleepHandler;
	final AtomicInteger									countFileNotFound;
	final RefObject<GroupId>							grpIdImageNotFound;
	final AtomicInteger									syncCountFileNotFound;
	final RefObject<Area>								imgNotFound;
	final RefObject<Throwable>							exNotFound;
	final ProjectDocument								prjDoc;
	final AtomicInteger									countInaccessible;
	final RefObject<Throwable>							exInaccessible;
	final AtomicInteger									syncCountInaccessible;
	final RefObject<Area>								imgInaccessible;
	final RefObject<GroupId>							grpIdInaccessible;
	final ConstructionManualsProvider					cmp;
	final ProjectDocument								prj;
	final AtomicInteger									countLowRes;
	final RefObject<GroupId>							grpIdImageMinDPI;
	final AtomicInteger									syncCountLowRes;
	final RefObject<Area>								imgMinDPI;
	/**
	 * One lock for the whole run, so the memory estimates are compared one at a time.
	 */
	final Object										memTestLock;
	final AtomicInteger									countTooLarge;
	final RefObject<Throwable>							exTooLarge;
	final AtomicInteger									syncCountTooLarge;
	final RefObject<Area>								imgTooLarge;
	final RefObject<GroupId>							grpIdTooLarge;
	final AtomicInteger									progressCounter;
	final RefObject<ProgressCallback<Float>>			progressCallbackRef;
	/**
	 * Holds the number of queued tasks and is the denominator of the progress ratio.
	 */
	final AtomicInteger									syncCounter;

	/**
	 * Retries already made after ServiceUnavailable. It is mutable because call() recurses on the
	 * same instance, and it is never reset, so with the default limit of 3 a resource is probed at
	 * most four times.
	 */
	int													retryCounter	= 0;

	/**
	 * Only stores references. The counters, refs and map belong to the caller and are shared with
	 * the sibling tasks, so each update here is visible to the whole run.
	 */
	ImageCheckTask(boolean isVideoArea, AreaImage img, DataSourcePool pool, AtomicInteger countFileAccessDenied, Map imgAccessDeniedIds, Area area,
			RefObject<GroupId> grpIdAccessDenied, AtomicInteger syncCountFileAccessDenied, int myCounter, GroupId gId, RefObject<Area> imgAccessDenied,
			RefObject<Throwable> exDenied, UtilCheck.SleepHandler sleepHandler, AtomicInteger countFileNotFound, RefObject<GroupId> grpIdImageNotFound,
			AtomicInteger syncCountFileNotFound, RefObject<Area> imgNotFound, RefObject<Throwable> exNotFound, ProjectDocument prjDoc,
			AtomicInteger countInaccessible, RefObject<Throwable> exInaccessible, AtomicInteger syncCountInaccessible, RefObject<Area> imgInaccessible,
			RefObject<GroupId> grpIdInaccessible, ConstructionManualsProvider cmp, ProjectDocument prj, AtomicInteger countLowRes,
			RefObject<GroupId> grpIdImageMinDPI, AtomicInteger syncCountLowRes, RefObject<Area> imgMinDPI,
			Object memTestLock, AtomicInteger countTooLarge, RefObject<Throwable> exTooLarge,AtomicInteger syncCountTooLarge, RefObject<Area> imgTooLarge,
			RefObject<GroupId> grpIdTooLarge, AtomicInteger progressCounter, RefObject<ProgressCallback<Float>> progressCallbackRef, AtomicInteger syncCounter) {
		this.isVideoArea=isVideoArea;
		this.img=img;
		this.pool=pool;
		this.countFileAccessDenied=countFileAccessDenied;
		this.imgAccessDeniedIds=imgAccessDeniedIds;
		this.area=area;
		this.grpIdAccessDenied=grpIdAccessDenied;
		this.syncCountFileAccessDenied=syncCountFileAccessDenied;
		this.myCounter=myCounter;
		this.gid=gId;
		this.imgAccessDenied=imgAccessDenied;
		this.exDenied=exDenied;
		this.sleepHandler=sleepHandler;
		this.countFileNotFound=countFileNotFound;
		this.grpIdImageNotFound=grpIdImageNotFound;
		this.syncCountFileNotFound=syncCountFileNotFound;
		this.imgNotFound=imgNotFound;
		this.exNotFound=exNotFound;
		this.prjDoc=prjDoc;
		this.countInaccessible=countInaccessible;
		this.exInaccessible=exInaccessible;
		this.syncCountInaccessible=syncCountInaccessible;
		this.imgInaccessible=imgInaccessible;
		this.grpIdInaccessible=grpIdInaccessible;
		this.cmp=cmp;
		this.prj=prj;
		this.countLowRes=countLowRes;
		this.grpIdImageMinDPI=grpIdImageMinDPI;
		this.syncCountLowRes=syncCountLowRes;
		this.imgMinDPI=imgMinDPI;
		this.memTestLock=memTestLock;
		this.countTooLarge=countTooLarge;
		this.exTooLarge=exTooLarge;
		this.syncCountTooLarge=syncCountTooLarge;
		this.imgTooLarge=imgTooLarge;
		this.grpIdTooLarge=grpIdTooLarge;
		this.progressCounter=progressCounter;
		this.progressCallbackRef=progressCallbackRef;
		this.syncCounter=syncCounter;
	}

	@Override
	public Result<None, ? extends Err<?>> call() {

		Id id;
		// For a video QR code the id comes from the PropertiesVideo matched through the area's set
		// marker. That lookup throws IllegalArgumentException when the marker count is not exactly
		// one or when no properties match.
		if (isVideoArea) {
			id = UtilCheck.getAreaVideoFromQRCode(img).getVideoURI();
		} else {
			id = img.getImage();
		}

		// A null id aborts the task with an exception instead of being counted in any bucket.
		if (id == null) {
			throw new RuntimeException("resolver returned null");
		}

		String idStr = id.toString();
		Log.e(UtilCheck.class, "Checking " + idStr + " retryCounter=" + retryCounter);

		Result<None, DSErr> readable = UtilCheck.isReadable(pool, id);

		if (readable.hasErr()) {
			// The same exception object is stored in the bucket chosen below, in the inaccessible
			// bucket, and on the project document.
			Err.ErrException cause = readable.getErr().asException();

			switch (readable.getErr().getType()) {
				case AuthenticationDenied:
				case PermissionDenied:
					Log.e(UtilCheck.class, "Check failed for " + id.toString(), readable.getErr().asException());
					countFileAccessDenied.incrementAndGet();
					imgAccessDeniedIds.put(id, readable.getErr());
					area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
					area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ACCESS_DENIED, true);

					synchronized (grpIdAccessDenied) {
						// Example: task 7 writes first and task 3 fails later; 7 > 3, so task 3
						// replaces it. If task 9 fails after that, nothing changes.
						if (grpIdAccessDenied.get() == null || syncCountFileAccessDenied.get() > myCounter) {
							grpIdAccessDenied.set(gid);
							imgAccessDenied.set(area);
							exDenied.set(cause);
							syncCountFileAccessDenied.set(myCounter);
						}
					}
					break;

				case ServiceUnavailable:
					// When the retry limit is reached, the source is not remote, or
					// handleThrottling declines, control falls through into default and the
					// resource is counted as not found.
					if (retryCounter < UtilCheck.SERVICE_UNAVAILABLE_MAX_RETRIES) {
						boolean canHandle = false;
						// throtteling can only be checked, if we know this is a remote ds
						DataSource ds = pool.getDataSource(id.getDataSourceId()).get();
						// Looks up the DSRemote abstraction inside a transaction; isOk() on that
						// lookup tells whether the source is remote, and assertOk expects the
						// transaction itself to succeed.
						boolean isRemote = ds.execute(DataSource.IsolationLevel.None, trx -> {
							return Result.<Boolean, DSErr> ok(trx.getAbstraction(DSRemote.class).isOk());
						}).assertOk().get();

						if (isRemote) {
							// Sleeps through the per-source executor before returning, so the
							// retry below starts only after the back-off.
							canHandle = UtilCheck.handleThrottling(sleepHandler, id, readable.getErr());
						}

						if (canHandle) {
							Log.e(UtilCheck.class, "Retrying " + idStr + " retryCounter=" + retryCounter + " lastErr=", readable.getErr().asException());
							retryCounter++;
							// The recursive call reruns the whole check with the bumped counter.
							// The outer frame returns the inner result and skips the bookkeeping
							// below, so progress and the inaccessible bucket are updated once per
							// area.
							return call();
						}
					}

				default:
					Log.e(UtilCheck.class, "Check failed for " + id.toString() + " retryCounter=" + retryCounter + " lastErr=",
							readable.getErr().asException());
					countFileNotFound.incrementAndGet();
					area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
					area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, true);
					synchronized (grpIdImageNotFound) {
						if (grpIdImageNotFound.get() == null || syncCountFileNotFound.get() > myCounter) {
							grpIdImageNotFound.set(gid);
							imgNotFound.set(area);
							exNotFound.set(cause);
							syncCountFileNotFound.set(myCounter);
						}
					}
					break;
			}
			// Reached for every readable error, so an area counted as access-denied or not-found
			// is also counted as inaccessible.
			prjDoc.putException(area.getId(), cause);

			countInaccessible.incrementAndGet();

			synchronized (exInaccessible) {
				if (exInaccessible.get() == null || syncCountInaccessible.get() > myCounter) {
					exInaccessible.set(cause);
					imgInaccessible.set(area);
					grpIdInaccessible.set(gid);
					syncCountInaccessible.set(myCounter);
				}

			}
		} else if (!isVideoArea) {
			boolean lowDpi = false;
			try {
				// The threshold is the yellow density for the project's article, converted to dots
				// per inch. Example: a threshold of 150 and an image DPI of 120 makes lowDpi true.
				Scalar<Scalar.UnitDensity> densityYellow = cmp.getYellowDensity(prj.getArticleIdAsInt());
				lowDpi = img.getDPI() < densityYellow.getAs(Scalar.UnitDensity.DotsPerInch).getValue();

			} catch (EntityNotFoundException e) {
				// A missing construction manual leaves lowDpi false, so the image is not flagged
				// as low resolution.
				LoggerFactory.getLogger(UtilCheck.class).error("failed to detect density", e);
			}

			if (lowDpi) {

				countLowRes.incrementAndGet();
				synchronized (grpIdImageMinDPI) {
					// The low-resolution bucket keeps only a group and an area, not an exception.
					if (grpIdImageMinDPI.get() == null || syncCountLowRes.get() > myCounter) {
						grpIdImageMinDPI.set(gid);
						imgMinDPI.set(area);
						syncCountLowRes.set(myCounter);
					}

				}
			}

			// Reads the rotated bitmap size through the global VFS cache. A failure here counts as
			// inaccessible, not as too large.
			Result<Dimension, DecErr> result = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, VFS.getCache(), false);
			if (result.hasErr()) {
				countInaccessible.incrementAndGet();

				synchronized (exInaccessible) {
					if (exInaccessible.get() == null || syncCountInaccessible.get() > myCounter) {
						exInaccessible.set(result.getErr().asException());
						imgInaccessible.set(area);
						grpIdInaccessible.set(gid);
						syncCountInaccessible.set(myCounter);
					}

				}
			} else {
				// it is good to do not allocate here anything

				// this i believe is a nice and quick check, if the bitmap will probably fit into mem
				// unfortunately it is impossible to decide here the required allocations like: decoder buffer
				// holding a partial row of scanlines, memory alignments, filters, 32bit integer overflows and so
				// on

				Dimension dimension = result.get();
				// Estimates 4 bytes per pixel, doubled. Example: 6000 x 4000 pixels gives
				// 24,000,000 x 8 = 192,000,000. Casting the width to long first makes the whole
				// product long, so large images do not overflow int.
				long memNeed = (long) dimension.getWidth() * dimension.getHeight() * 4 * 2;

				try {
					synchronized (memTestLock) {
						// Flags the image when physical memory minus a reserve of 200 * 1024 *
						// 1024 is below the estimate. The thrown error is caught just below and
						// becomes a too-large finding.
						if (MemoryManager.getPhysicalMemorySize() - 200 * 1024 * 1024 - memNeed < 0) {
							throw new OutOfMemoryError("likely won't fit");
						}
					}

				} catch (OutOfMemoryError | OutOfMemoryRuntimeException e) {
					countTooLarge.incrementAndGet();
					synchronized (exTooLarge) {
						if (exTooLarge.get() == null || syncCountTooLarge.get() > myCounter) {
							exTooLarge.set(e);
							imgTooLarge.set(area);
							grpIdTooLarge.set(gid);
							syncCountTooLarge.set(myCounter);
						}
					}
				}
			}
		}

		// Every path of a single call reaches this point once. The recursive retry case is the
		// exception, where only the innermost call does.
		progressCounter.incrementAndGet();
		if (progressCallbackRef.get() != null) {
			// Ratio of finished to queued tasks; for example, 30 of 120 reports 0.25.
			progressCallbackRef.get().notifyProgress(1f * progressCounter.get() / syncCounter.get());
		}

		return Result.none();
	}
}
