/*
 * Runs deep project checks and repairs. They cover whether image and video resources can be read,
 * image resolution and decode size, whether image matrices stay inside their bitmaps, empty pages
 * and placeholders, areas outside the visible plane, and the shipping address. Most checks walk
 * the document's groups and their sorted areas, and the list-returning ones give back one scrub
 * result per category found, carrying a count plus the group, area and exception of a
 * representative case. The image and matrix checks queue one task per area on a fixed pool of
 * NUM_CHECK_THREADS threads, share atomic counters and references between the tasks, wait for all
 * of them and then shut the pool down; the other checks run on the calling thread. Resource
 * probing goes through isReadable, and a SleepHandler shared by the tasks of one run paces
 * throttled sources.
 */
package de.brilaro.cewe.cart;

import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_ADDRESS;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_MATRIX;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PAGE;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PROJECT;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_ACCESS_DENIED;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_FILE_NOT_FOUND;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_IMAGE_TOO_LARGE;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.CRITICAL_INACCESSIBLE;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.WARNING_EMPTY_PAGE;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.WARNING_EMPTY_PLACEHOLDER;
import static de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType.WARNING_LOW_RESOLUTION;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.text.UtilText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * This utility provides helper methods required if the actual quality, completeness and resources of a project have to
 * be checked. Note that this are rather expensive and deep checks. Therefore the functions should be used wisely and
 * preferably offline or in batch/script mode.
 * 
 */
@Deprecated
public class UtilCheck {
	/**
	 * Worker count for the image and matrix checks. The static block below lowers it on Android.
	 */
	public static int NUM_CHECK_THREADS = 16;
	/**
	 * Retries per resource after ServiceUnavailable, so ImageCheckTask probes at most this many
	 * times plus one.
	 */
	public static int SERVICE_UNAVAILABLE_MAX_RETRIES = 3;
	/**
	 * Back-off in milliseconds, 3 seconds, used when the error gives no retry time.
	 */
	public static int SERVICE_UNAVAILABLE_SLEEP__DEFAULT = 3 * 1000;

	/**
	 * Serializes back-off sleeps per data source: each source id gets its own single-thread
	 * executor, so threads throttled by the same source wait in line. Example: two tasks hitting
	 * source A with 3000 ms each block for about 3000 and 6000 ms, while a task throttled by
	 * source B sleeps independently.
	 */
	protected static class SleepHandler {
		/**
		 * Keyed by data source id and guarded by synchronizing on the map itself. An entry is
		 * created on first use and kept until destroy.
		 */
		final Map<String, DataSourceEnt>	entries	= new TreeMap<String, DataSourceEnt>();

		void sleepForSource(final String dataSourceId, final long howLong) {
			// Zero or negative durations return at once, without creating an entry.
			if (howLong <= 0) {
				return;
			}

			DataSourceEnt ent;
			synchronized (entries) {
				ent = entries.get(dataSourceId);
				if (ent == null) {
					ent = new DataSourceEnt();
					entries.put(dataSourceId, ent);
				}
			}
			try {
				// The caller blocks on get() until its queued sleep has run, which turns the
				// executor into a per-source queue.
				ent.sleepExecutor.submit(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(howLong);
						} catch (InterruptedException ignored) {
						}
					}

				}).get(); // ignore return value
			} catch (InterruptedException e) {
				// Restores the interrupt flag of the waiting thread so its caller can still see
				// the interruption.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {

			}
		}

		/**
		 * Interrupts running sleeps and discards queued ones. A later sleepForSource for a source
		 * that already has an entry would have its submission rejected by the stopped executor, so
		 * call this only after all tasks are done.
		 */
		void destroy() {
			synchronized (entries) {
				for (DataSourceEnt ent : entries.values()) {
					ent.sleepExecutor.shutdownNow();
				}
			}
		}

		static class DataSourceEnt {
			ExecutorService sleepExecutor = Executors.newSingleThreadExecutor();
		}
	}

	static {
		try {
			// Class.forName succeeds only where the Android build class exists. Elsewhere it
			// throws, and the empty catch leaves the count at 16. On Android the count starts at
			// 4, rises to 8 for API levels 21 and 22, and to 16 from 23 on.
			Class androidBuildVersion = Class.forName("android.os.Build$VERSION");
			NUM_CHECK_THREADS = 4;
			int sdkVersion = (int) androidBuildVersion.getDeclaredField("SDK_INT").get(androidBuildVersion);
			if (sdkVersion >= 23) {
				NUM_CHECK_THREADS = 16;
			} else if (sdkVersion >= 21) {
				NUM_CHECK_THREADS = 8;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Probes a resource in two steps. It first refreshes the resource's cache entry, in the pool's
	 * own cache if it has one and in the global VFS cache otherwise, and then reads one byte. The
	 * read runs only when the refresh succeeds, and an error from either step is returned
	 * unchanged.
	 */
	public static Result<None, DSErr> isReadable(DataSourcePool pool, final Id id) {

		Result<None, DSErr> readable = DataSourceCache.updateId(pool.getCache().isPresent() ? pool.getCache().get() : VFS.getCache(), pool, id).ifOk(dto -> {
			return DS.read(pool, id, inputStream -> {
				int read;
				byte[] bytes = new byte[1];
				// A read of 0 bytes loops again. A read of -1 means the stream is empty and
				// becomes ResourceNotFound, so a zero-length file is reported as missing.
				do {
					read = inputStream.read(bytes);
					if (read < 0) {
						return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
					}
				} while (read == 0); // 0 is also an error , see InputStream

				return Result.none();
			});
		});

		if (readable.hasErr()) {
			Log.e(UtilCheck.class, "Check for " + id.toString(), readable.getErr().asException());
		} else {
			Log.d(UtilCheck.class, "Check succeeded for " + id.toString());
		}

		return readable;
	}

	@Deprecated
	@Nullable
	public static Throwable vdoIsReadable(DataSourcePool pool, final Id id) {
		Result<None, DSErr> readable = isReadable(pool, id);
		if (readable.hasErr()) {
			return readable.getErr().asException();
		} else {
			return null;
		}
	}

	/**
	 * enumerates all groups and its areas and inspects the area if it really intersects the corresponding plane. If not
	 * it will be removed
	 *
	 * @param document
	 * @return true if any area has been removed, otherwise false
	 */
	public static boolean removeAllAreasNotVisible(ProjectDocument document) {
		return removeAllAreasNotVisible(document, null);
	}

	/**
	 * enumerates all groups and its areas and inspects the area if it really intersects the corresponding plane. If not
	 * it will be removed
	 *
	 * @param document
	 * @param progressCallback
	 *            receives a progress state during the process. Can be null
	 * @return true if any area has been removed, otherwise false
	 */
	public static boolean removeAllAreasNotVisible(ProjectDocument document, ProgressCallback<Float> progressCallback) {
		// Progress is the number of visited areas divided by the document's area count, reported
		// only when a callback is given.
		boolean isModified = false;
		// Scratch buffers reused for every area; each array of eight floats holds four corner
		// points as x,y pairs.
		Matrix tmpMatrix = new Matrix();
		float[] areaP = new float[8];
		float[] planeP = new float[8];
		float total = document.getAreaCount();
		float count = 0;
		for (Group group : document.getGroups()) {
			GroupId id = group.getId();
			Group eagerGroup = document.getGroup(id);
			List<Area> areas = eagerGroup.getSortedAreas();
			// Picks the planes that are both FULL and CUT. The first one's inset is the visible
			// rectangle; without any, the group's SinglePageCut bounds are used.
			List<Plane> planes = eagerGroup.filterPlanes(new Predicate<PlaneType>() {
				@Override
				public boolean apply(PlaneType type) {
					return type.is(PlaneCategory.FULL) && type.is(PlaneCategory.CUT);
				}
			});

			RectF planeRect = planes.size() < 1 ? document.getPlaneBounds(id, PlaneType.SinglePageCut) : planes.get(0).getInset().asRectF();

			UtilArea.getPlanePoints(planeRect, planeP);
			for (Area area : areas) {
				float[] convertedPoints = UtilArea.getAreaConverted(area, areaP, tmpMatrix);
				// Compares the area's transformed corners with the plane's corners. An area that
				// does not overlap the plane is removed together with every area entangled with
				// it.
				boolean isColliding = UtilMath.areRectsColliding(convertedPoints, planeP);
				if (!isColliding) {
					List<Area> entangledAreas = UtilArea.getAllEntangledAreas(area);
					for (Area entangled : entangledAreas) {
						document.removeArea(entangled.getId());
					}
					document.removeArea(area.getId());
					isModified = true;
				}

				if (progressCallback != null) {
					count++;
					progressCallback.notifyProgress(count / total);
				}
			}
		}

		return isModified;
	}

	protected static PropertiesVideo getAreaVideoFromQRCode(AreaImage qrcodeImage) {
		ProjectDocument project = qrcodeImage.getArea().getParentDocument();

		// A QR code area must carry exactly one AREA_SET_META marker. Zero markers throws, and
		// several throw with a message listing them.
		if (qrcodeImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() == 0) {
			throw new IllegalArgumentException(
					"the given qrcode '" + qrcodeImage.getArea().getId() + "' must belong to exact one loose area set, but does not have any at all.");
		}

		if (qrcodeImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 1) {
			String markers = "";
			for (String s : qrcodeImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META)) {
				markers += s + ",";
			}

			throw new IllegalArgumentException(
					"the given qrcode '" + qrcodeImage.getArea().getId() + "' must belong to exact one loose area set, but has: " + markers);
		}

		String areaMeta = qrcodeImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).iterator().next();

		// there is only one video properties for this loose area set
		for (PropertiesVideo props : project.getProperties(PropertiesVideo.class)) {
			if (props.getAreaSetMeta().equals(areaMeta)) {
				return props;
			}
		}

		throw new IllegalArgumentException("the given qrcode refers to the AREA_SET_META " + areaMeta + " which is not connected to any PropertiesVideo");
	}

	protected static boolean isQRCodeForVideo(AreaImage image) {
		// True only when the area's subtype markers include QR_CODE_FOR_VIDEO_STORAGE.
		if (!image.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the videos on the calling thread. For each non-empty QR code area it probes the
	 * linked video URI and records failures as access-denied or not-found, taking the first
	 * failing area in document order as the representative. Unlike checkImages it neither retries
	 * nor reports an inaccessible category.
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkVideos(DataSourcePool pool, ProjectDocument prj) {
		List<CWProjectScrubResult<CWPrjCheckResult>> errors = new ArrayList<>();

		Map imgAccessDeniedIds = Collections.synchronizedMap(new HashMap<Id, Throwable>());
		int countFileAccessDenied = 0;
		int countFileNotFound = 0;
		Area imgNotFound = null;
		Area imgAccessDenied = null;
		Throwable exNotFound = null;
		Throwable exDenied = null;
		GroupId grpIdAccessDenied = null;
		GroupId grpIdImageNotFound = null;

		for (Group group : prj.getGroups()) {
			GroupId gid = group.getId();
			for (Area area : prj.getGroup(gid).getSortedAreas()) {
				if (area.hasAbstraction(AreaImage.class)) {
					AreaImage img = area.getAbstraction(AreaImage.class);

					if (!isQRCodeForVideo(img)) {
						continue;
					}
					if (img.isEmpty()) {
						continue;
					}
					PropertiesVideo propertiesVideo = getAreaVideoFromQRCode(img);

					Id videoURI = propertiesVideo.getVideoURI();
					// QR codes whose video properties have no URI are skipped, not reported.
					if (videoURI == null) {
						continue;
					}

					Log.d(UtilCheck.class, "Checking video " + videoURI.toString());
					Result<None, DSErr> readable = isReadable(pool, videoURI);
					if (readable.hasErr()) {
						Log.e(UtilCheck.class, "Check failed for video " + videoURI.toString(), readable.getErr().asException());
						Err.ErrException cause = readable.getErr().asException();
						switch (readable.getErr().getType()) {
							case AuthenticationDenied:
							case PermissionDenied:
								countFileAccessDenied++;
								area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ACCESS_DENIED, true);
								if (grpIdAccessDenied == null) {
									imgAccessDeniedIds.put(videoURI, readable.getErr());

									exDenied = cause;
									imgAccessDenied = area;
									grpIdAccessDenied = gid;
								}
								break;
							default:
								countFileNotFound++;
								area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, true);
								if (grpIdImageNotFound == null) {
									exNotFound = cause;

									imgNotFound = area;
									grpIdImageNotFound = gid;
								}
								break;
						}
						// Every failure also marks the area as missing a resource and stores the
						// exception on the project.
						area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
						prj.putException(area.getId(), cause);
					} else {
						Log.d(UtilCheck.class, "Video succeeded" + videoURI.toString());
					}
				}
			}
		}

		if (countFileAccessDenied > 0) {
			// The representative area is set together with the first count, so it is non-null
			// whenever the count is positive.
			CWPrjCheckResult r = new CWPrjCheckResult(CRITICAL_FILE_ACCESS_DENIED, countFileAccessDenied, exDenied, grpIdAccessDenied, imgAccessDenied.getId());
			r.setIdsWithErrors(imgAccessDeniedIds);
			errors.add(new CWProjectScrubResult<>(r));
		}
		if (countFileNotFound > 0) {
			errors.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_FILE_NOT_FOUND, countFileNotFound, exNotFound, grpIdImageNotFound, imgNotFound.getId())));
		}

		return errors;
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImages(DataSourcePool pool, ProjectDocument prj, ConstructionManualsProvider cmp) {
		return checkImages(pool, prj, cmp, null);
	}

	/**
	 * Decides whether a readability error is worth a retry, sleeping first when needed. The
	 * DSDownErr matcher returns true and sleeps only for Throttle. The ServiceUnavailable matcher
	 * sleeps the default 3 seconds and returns true, and the fallback returns false without
	 * sleeping.
	 */
	protected static boolean handleThrottling(SleepHandler sleepHandler, final Id id, DSErr dsErr) {
		return Lang.matchTrace(dsErr, Lang.<Boolean>unmatched(err -> false), Lang.<Boolean, DSErr.DSDownErr>is(DSErr.DSDownErr.class, downErr -> {
			if (downErr.getType() == DSErr.DSDownErrType.Throttle) {
				long retryT = downErr.getRetryIn();
				int sleep = SERVICE_UNAVAILABLE_SLEEP__DEFAULT;
				// A negative retry time means none was given, so the default stays. Example:
				// retryIn 5 with unit SECONDS gives a sleep of 5000 ms.
				if (retryT >= 0) {
					// assume here 32Bit
					sleep = (int) downErr.getRetryTimeUnit().toMillis(retryT);
				}
				sleepHandler.sleepForSource(id.getDataSourceId(), sleep);
			}
			return true;
		}), Lang.<Boolean, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> {
			int sleep = SERVICE_UNAVAILABLE_SLEEP__DEFAULT;
			sleepHandler.sleepForSource(id.getDataSourceId(), sleep);
			return true;
		}));
	}

	/**
	 * Queues an ImageCheckTask for every non-empty image area that is in the user subgroup, is the
	 * stamp user area, or is a video QR code. It then waits for all of them and turns the shared
	 * counters into one scrub result per category whose count is positive.
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImages(DataSourcePool pool, ProjectDocument prj, ConstructionManualsProvider cmp,
			ProgressCallback<Float> progressCallback) {
		List<CWProjectScrubResult<CWPrjCheckResult>> errors = new ArrayList<>();

		RefObject<Area> imgAccessDenied = new RefObject<>();
		RefObject<GroupId> grpIdAccessDenied = new RefObject<>();
		RefObject<GroupId> grpIdInaccessible = new RefObject<>();
		RefObject<Area> imgTooLarge = new RefObject<>();

		RefObject<Area> imgInaccessible = new RefObject<>();
		RefObject<Area> imgNotFound = new RefObject<>();
		RefObject<Area> imgMinDPI = new RefObject<>();
		RefObject<GroupId> grpIdImageMinDPI = new RefObject<>();
		RefObject<GroupId> grpIdTooLarge = new RefObject<>();
		RefObject<GroupId> grpIdImageNotFound = new RefObject<>();

		Map imgAccessDeniedIds = Collections.synchronizedMap(new HashMap<Id, Throwable>());
		RefObject<Throwable> exNotFound = new RefObject<>();
		RefObject<Throwable> exInaccessible = new RefObject<>();
		RefObject<Throwable> exTooLarge = new RefObject<>();
		RefObject<Throwable> exDenied = new RefObject<>();

		AtomicInteger countFileAccessDenied = new AtomicInteger(0);
		AtomicInteger countFileNotFound = new AtomicInteger(0);
		AtomicInteger countInaccessible = new AtomicInteger(0);
		AtomicInteger countLowRes = new AtomicInteger(0);
		AtomicInteger countTooLarge = new AtomicInteger(0);
		AtomicInteger syncCountFileAccessDenied = new AtomicInteger(0);
		AtomicInteger syncCountFileNotFound = new AtomicInteger(0);
		AtomicInteger syncCountInaccessible = new AtomicInteger(0);
		AtomicInteger syncCountLowRes = new AtomicInteger(0);
		AtomicInteger syncCountTooLarge = new AtomicInteger(0);
		final Object memTestLock = new Object();
		RefObject<ProgressCallback<Float>> progressCallbackRef = new RefObject<>();
		SleepHandler sleepHandler = new SleepHandler();

		ArrayList<Task<None>> tasks = new ArrayList<>(512);
		ExecutorService checkExecutor = Executors.newFixedThreadPool(NUM_CHECK_THREADS);
		Executor ex = Exec.from(checkExecutor);
		AtomicInteger syncCounter = new AtomicInteger(0);
		AtomicInteger progressCounter = new AtomicInteger(0);

		for (Group group : prj.getGroups()) {
			GroupId gid = group.getId();
			for (Area area : prj.getGroup(gid).getSortedAreas()) {

				// Areas of other subgroups are checked only when they are video QR codes.
				boolean shouldCheck = prj.getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER()) || area.getId().equals(UID.STAMP_USERAREA);
				boolean isQRForVideo = false;
				if (area.hasAbstraction(AreaImage.class)) {
					AreaImage abstr = area.getAbstraction(AreaImage.class);
					isQRForVideo = isQRCodeForVideo(abstr);
				}
				shouldCheck = shouldCheck || isQRForVideo;
				if (!shouldCheck) {
					continue;
				}

				if (area.hasAbstraction(AreaImage.class)) {
					final AreaImage img = area.getAbstraction(AreaImage.class);

					if (img.isEmpty()) {
						continue;
					}

					// Sequence numbers start at 1 in document order. They rank the
					// representatives, and once the loop ends syncCounter holds the total used for
					// progress.
					final int myCounter = syncCounter.addAndGet(1);

					Task<None> task = Task.create(ex, new ImageCheckTask(isQRForVideo, img, pool, countFileAccessDenied, imgAccessDeniedIds, area,
							grpIdAccessDenied, syncCountFileAccessDenied, myCounter, gid, imgAccessDenied, exDenied, sleepHandler, countFileNotFound,
							grpIdImageNotFound, syncCountFileNotFound, imgNotFound, exNotFound, prj, countInaccessible, exInaccessible, syncCountInaccessible,
							imgInaccessible, grpIdInaccessible, cmp, prj, countLowRes, grpIdImageMinDPI, syncCountLowRes, imgMinDPI,
							memTestLock, countTooLarge, exTooLarge, syncCountTooLarge, imgTooLarge, grpIdTooLarge, progressCounter, progressCallbackRef,
							syncCounter));

					tasks.add(task);
				}
			}
		}

		// an empty marker task to assert the progress has been called
		tasks.add(Task.create(Result.none()));

		// The callback is published only after every task is queued, so the denominator is final;
		// tasks that finish earlier do not report. The list already ends with a completed marker
		// task, so it is never empty even when no area qualifies.
		progressCallbackRef.set(progressCallback);
		try {
			// Blocks until every task is done, and assertOk expects the combined result to be ok.
			Task.withAll(Exec.inBackground(), results -> Result.none(), tasks.toArray(new Task[tasks.size()])).await().assertOk();
		} finally {
			// Runs after the tasks have returned, also when the assertion fails, so the per-source
			// executors and the worker pool are always stopped.
			sleepHandler.destroy();
			// By this point the tasks have returned, so shutdown only stops the idle worker
			// threads.
			checkExecutor.shutdown();
		}

		// Each report uses the representative with the lowest sequence number. The low-resolution
		// and too-large reports carry no exception.
		if (countFileAccessDenied.get() > 0) {
			CWPrjCheckResult r = new CWPrjCheckResult(CRITICAL_FILE_ACCESS_DENIED, countFileAccessDenied.get(), exDenied.get(), grpIdAccessDenied.get(),
					imgAccessDenied.get().getId());
			r.setIdsWithErrors(imgAccessDeniedIds);
			errors.add(new CWProjectScrubResult<>(r));
		}
		if (countFileNotFound.get() > 0) {
			errors.add(new CWProjectScrubResult<>(
					new CWPrjCheckResult(CRITICAL_FILE_NOT_FOUND, countFileNotFound.get(), exNotFound.get(), grpIdImageNotFound.get(), imgNotFound.get().getId())));
		}
		if (countInaccessible.get() > 0) {
			errors.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_INACCESSIBLE, countInaccessible.get(), exInaccessible.get(), grpIdInaccessible.get(),
					imgInaccessible.get().getId())));
		}
		if (countLowRes.get() > 0) {
			errors.add(new CWProjectScrubResult<>(
					new CWPrjCheckResult(WARNING_LOW_RESOLUTION, countLowRes.get(), null, grpIdImageMinDPI.get(), imgMinDPI.get().getId())));
		}
		if (countTooLarge.get() > 0) {
			errors.add(
					new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_IMAGE_TOO_LARGE, countTooLarge.get(), null, grpIdTooLarge.get(), imgTooLarge.get().getId())));
		}

		return errors;
	}

	/**
	 * Maps the four area corners (0,0), (w,0), (w,h) and (0,h) into bitmap pixels through the
	 * inverse image matrix, and returns true as soon as one lands outside the bitmap. mapPoints
	 * overwrites the array, so each corner is reloaded first. Example: a 100 x 50 area with a
	 * matrix scaling by 0.5 inverts to a scale of 2, so (100,50) maps to (200,100); on a 150 x 100
	 * bitmap, 200 exceeds 150.1, so the matrix is defective.
	 */
	private static boolean innerMatrixCheckScale(IMatrix imageMatrix, float areaWidth, float areaHeight, Dimension imageSize) {
		IMatrix inversed = imageMatrix.getGraphics().createMatrix();
		float[] mappedPoints = new float[] { 0, 0 };
		RectF imgBounds = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
		imageMatrix.invert(inversed);
		inversed.mapPoints(mappedPoints);
		if (isOutside(imgBounds, mappedPoints[0], mappedPoints[1])) {
			return true;
		}
		mappedPoints[0] = areaWidth;
		mappedPoints[1] = 0;
		inversed.mapPoints(mappedPoints);
		if (isOutside(imgBounds, mappedPoints[0], mappedPoints[1])) {
			return true;
		}
		mappedPoints[0] = areaWidth;
		mappedPoints[1] = areaHeight;
		inversed.mapPoints(mappedPoints);
		if (isOutside(imgBounds, mappedPoints[0], mappedPoints[1])) {
			return true;
		}
		mappedPoints[0] = 0;
		mappedPoints[1] = areaHeight;
		inversed.mapPoints(mappedPoints);
		if (isOutside(imgBounds, mappedPoints[0], mappedPoints[1])) {
			return true;
		}

		return false;
	}

	private static boolean isOutside(RectF imgBounds, float x, float y) {
		// Lets corners within 0.1 pixel outside an edge count as inside; x = 150.05 on a bitmap
		// 150 wide still passes.
		float threshold = .1f;
		if (x < imgBounds.left - threshold) {
			return true;
		}
		if (y < imgBounds.top - threshold) {
			return true;
		}
		if (x > imgBounds.right + threshold) {
			return true;
		}
		if (y > imgBounds.bottom + threshold) {
			return true;
		}

		return false;
	}

	/**
	 * A bitmap whose rotated size cannot be read counts as defective. The decode error is stored
	 * on the project under the document lock because several tasks write to it.
	 */
	private static boolean isMatrixDefect(DataSourcePool pool, Id id, AreaImage img, ProjectDocument prj) {
		Result<Dimension, DecErr> result = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, VFS.getCache(), false);
		if (result.hasErr()) {
			synchronized (prj) {
				prj.putException(img.getArea().getId(), result.getErr().asException());
			}
			LoggerFactory.getLogger(UtilCheck.class).error("failed to detect matrix problem", result.getErr().asException());
			return true; // we say it is broken
		}

		Dimension dimension = result.get();
		float[] tmp = new float[9];
		// Copies the area's 3x3 image matrix into nine floats and wraps it in a Skia matrix,
		// checked against the area's width and height.
		img.getImageMatrix(tmp);
		return innerMatrixCheckScale(new Matrix(tmp), img.getArea().getWidth(), img.getArea().getHeight(), dimension);
	}

	/**
	 * checks if the AreaImages are correctly described (have an {@link Id} or have no Id and is filled by a color) and
	 * the applied matrix is not outside the actual bitmap.
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(CWProject<? extends ProjectDocument> prj) {
		return checkImageMatrices(prj, null);
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(CWProject<? extends ProjectDocument> cwProject,
			ProgressCallback<Float> progressCallback) {
		return checkImageMatrices(cwProject.getDSPool(), cwProject.getModel().get(), progressCallback);
	}

	/**
	 * The image matrices of a project opened by one of the older project managers.
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(de.brilaro.projectmanager.legacy.Project<?> project) {
		return checkImageMatrices(project.getProjectSource().getPool(), (ProjectDocument) project.getData(), null);
	}

	/**
	 * The images of a project of the older project managers, read from its source's pool.
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkImages(de.brilaro.projectmanager.ProjectSource source, ProjectDocument prj,
			ConstructionManualsProvider cmp) {
		return checkImages(source.getPool(), prj, cmp);
	}

	/**
	 * Queues one task for each non-empty user image area that has an image id; areas without an id
	 * are color fills and are skipped. Each task tests the matrix with isMatrixDefect. A defective
	 * image is then probed with isReadable, and access-denied failures are counted too, sharing
	 * the broken-matrix representative.
	 */
	private static List<CWProjectScrubResult<CWPrjCheckResult>> checkImageMatrices(DataSourcePool pool, ProjectDocument prj,
			ProgressCallback<Float> progressCallback) {
		List<CWProjectScrubResult<CWPrjCheckResult>> errors = new ArrayList<>();

		RefObject<GroupId> grpIdBrokenMatrix = new RefObject<>();
		AtomicInteger countBrokenMatrix = new AtomicInteger(0);
		AtomicInteger countFileAccessDenied = new AtomicInteger(0);

		Map imgAccessDeniedIDs = Collections.synchronizedMap(new HashMap<Id, Throwable>());
		RefObject<AreaImage> imgBrokenMatrix = new RefObject<>();
		AtomicInteger progressAndSyncCounterBrokenMatrix = new AtomicInteger(0);
		RefObject<Throwable> exBrokenMatrix = new RefObject<>();
		RefObject<Throwable> exDenied = new RefObject<>();
		RefObject<ProgressCallback<Float>> progressCallbackRef = new RefObject<>();

		ArrayList<Task<None>> tasks = new ArrayList<>(512);

		ExecutorService checkExecutor = Executors.newFixedThreadPool(NUM_CHECK_THREADS);
		Executor ex = Exec.from(checkExecutor);
		AtomicInteger syncCounter = new AtomicInteger(0);
		AtomicInteger progressCounter = new AtomicInteger(0);

		for (Group group : prj.getGroups()) {
			GroupId gid = group.getId();
			for (Area area : prj.getGroup(gid).getSortedAreas()) {
				if (!prj.getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER())) {
					continue;
				}

				if (area.hasAbstraction(AreaImage.class)) {
					final AreaImage img = area.getAbstraction(AreaImage.class);

					if (img.isEmpty()) {
						continue;
					}
					if (img.getImage() == null) {
						// colored
						continue;
					}

					final int mySyncCounter = syncCounter.addAndGet(1);
					Task<None> task = Task.create(ex, () -> {
						Id id = img.getImage();
						Log.d(UtilCheck.class, "Checking matrix for " + id.toString());
						if (id == null) {
							return Result.none();
						}
						// Only defective matrices lead to the readability probe; images with a
						// good matrix are not probed here.
						if (isMatrixDefect(pool, id, img, prj)) {
							Log.d(UtilCheck.class, "Defect matrix for " + id.toString());
							countBrokenMatrix.incrementAndGet();
							synchronized (imgBrokenMatrix) {
								if (grpIdBrokenMatrix.get() == null || progressAndSyncCounterBrokenMatrix.get() > mySyncCounter) {
									grpIdBrokenMatrix.set(gid);
									imgBrokenMatrix.set(img);
								}
								exBrokenMatrix.set(new Exception("broken matrix"));
							}
							Result<None, DSErr> readable = isReadable(pool, id);
							if (readable.hasErr()) {
								Log.e(UtilCheck.class, "Matrix-check re-resolve failed for " + id.toString(), readable.getErr().asException());
								Err.ErrException ex1 = readable.getErr().asException();
								// Only access-denied types are counted. Any readability error,
								// counted or not, is stored on the project below.
								switch (readable.getErr().getType()) {
									case AuthenticationDenied:
									case PermissionDenied:
										synchronized (imgBrokenMatrix) {
											if (grpIdBrokenMatrix.get() == null || progressAndSyncCounterBrokenMatrix.get() > mySyncCounter) {
												grpIdBrokenMatrix.set(gid);
												imgBrokenMatrix.set(img);
											}
											exDenied.set(ex1);
										}
										countFileAccessDenied.incrementAndGet();
										imgAccessDeniedIDs.put(id, readable.getErr());
										break;
								}
								synchronized (prj) {
									prj.putException(area.getId(), ex1);
								}
							}
						}

						progressCounter.incrementAndGet();
						if (progressCallbackRef.get() != null) {
							progressCallbackRef.get().notifyProgress(1f * progressCounter.get() / syncCounter.get());
						}
						return Result.none();
					});

					tasks.add(task);

				}

			}
		}

		// an empty marker task to assert the progress has been called
		progressCallbackRef.set(progressCallback);
		tasks.add(Task.create(Result.none()));

		// As in checkImages, the callback is set only after all tasks are queued, so early
		// finishers do not report progress.
		try {
			Task.withAll(Exec.inBackground(), results -> Result.none(), tasks.toArray(new Task[tasks.size()])).await().assertOk();
		} finally {
			// Runs after the wait, also when the assertion fails, so the worker pool is always
			// stopped.
			checkExecutor.shutdown();
		}
		if (countFileAccessDenied.get() > 0) {
			// The access-denied report reuses the group and area chosen for the broken-matrix
			// report.
			CWPrjCheckResult r = new CWPrjCheckResult(CRITICAL_FILE_ACCESS_DENIED, countFileAccessDenied.get(), exDenied.get(), grpIdBrokenMatrix.get(),
					imgBrokenMatrix.get().getArea().getId());
			r.setIdsWithErrors(imgAccessDeniedIDs);
			errors.add(new CWProjectScrubResult<>(r));
		}
		if (countBrokenMatrix.get() > 0) {
			errors.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_BROKEN_MATRIX, countBrokenMatrix.get(), exBrokenMatrix.get(), grpIdBrokenMatrix.get(),
					imgBrokenMatrix.get().getArea().getId())));
		}

		return errors;
	}

	/**
	 * checks for empty pages and empty placeholders without requiring at least one filled area
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPagesWithoutCounting(ProjectDocument prj) {
		// With both flags off, empty pages and placeholders are still reported, but a project with
		// no filled area is not.
		return checkPages(prj, false, false);
	}

	/**
	 * counts all empty plaicholders
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prj) {
		// With both flags on, a project without any filled area also yields
		// CRITICAL_EMPTY_PROJECT.
		return checkPages(prj, true, true);
	}

	/**
	 * A helper type to return detailed information about filled and empty user images or text areas.
	 */
	public static class ResultCheckEmptyAreas {
		Area firstEmptyTextArea = null;
		Area firstEmptyImgArea = null;
		int countEmptyTextAreas = 0;
		int countEmptyImgAreas = 0;
		/**
		 * The totals count every user image or text area, filled or empty. An area with both
		 * abstractions counts in both totals.
		 */
		int totalCountTextAreas = 0;
		int totalCountImgAreas = 0;

		/**
		 * True, if the group has no areas which is filled with images or text
		 *
		 * @return true if there is no image or text in this group. This won't count background images and so on
		 */
		public boolean isGroupEmpty() {
			// Example: 3 image and 1 text areas, of which 3 and 1 are empty, gives 4 - 4 = 0, so
			// the group is empty. A group with no user areas at all is empty too.
			return totalCountImgAreas + totalCountTextAreas - countEmptyImgAreas - countEmptyTextAreas == 0;
		}

		/**
		 * Indicates if the group is "full" - this means if all image and text areas are filled
		 *
		 * @return true if all areas are filled. false if there is any text or image area which is empty.
		 */
		public boolean isGroupFull() {
			// Also true for a group with no image or text areas at all.
			return countEmptyImgAreas + countEmptyTextAreas == 0;
		}

		public int getTotalCountEmptyAreas() {
			return countEmptyImgAreas + countEmptyTextAreas;
		}

		public int getTotalCountFilledAreas() {
			return totalCountImgAreas - countEmptyImgAreas + (totalCountTextAreas - countEmptyTextAreas);
		}

		/**
		 * Prefers the first empty image area over the first empty text area, and returns null when
		 * no area is empty.
		 */
		public Area getFirstEmptyArea() {
			if (firstEmptyImgArea != null) {
				return firstEmptyImgArea;
			}

			return firstEmptyTextArea;
		}
	}

	/**
	 * Counts the user image and text areas of one group, plus the stamp user area. An area counts
	 * as empty only when it and every area entangled with it are empty, so a placeholder covered
	 * by an entangled filled area counts as filled.
	 */
	public static ResultCheckEmptyAreas checkEmptyAreas(Group group) {
		ResultCheckEmptyAreas res = new ResultCheckEmptyAreas();

		for (Area area : group.getSortedAreas()) {
			if (!group.getParentDocument().getSubGroupOfArea(area.getId()).getId().equals(SubGroupId.USER()) && !area.getId().equals(UID.STAMP_USERAREA)) {
				continue;
			}
			if (area.hasAbstraction(AreaImage.class)) {
				AreaImage img = area.getAbstraction(AreaImage.class);
				if (img.isEmpty() && UtilArea.areAllEntangledAreasEmpty(img.getArea())) { // for background-use
																							// cases
					res.countEmptyImgAreas++;
					if (res.firstEmptyImgArea == null) {
						res.firstEmptyImgArea = area;
					}
				}
				res.totalCountImgAreas++;
			}
			if (area.hasAbstraction(AreaHtml.class)) {
				AreaHtml txt = area.getAbstraction(AreaHtml.class);
				if (txt.isEmpty() && UtilArea.areAllEntangledAreasEmpty(txt.getArea())) { // for background-use
																							// cases
					res.countEmptyTextAreas++;
					if (res.firstEmptyTextArea == null) {
						res.firstEmptyTextArea = area;
					}
				}
				res.totalCountTextAreas++;
			}
		}

		return res;
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prj, boolean countEmptyPlaceholders, boolean ensureAtLeastOneUsedArea) {
		return checkPages(prj, countEmptyPlaceholders, ensureAtLeastOneUsedArea, null);
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prj, boolean countEmptyPlaceholders, boolean ensureAtLeastOneUsedArea,
			ProgressCallback<Float> progressCallback) {
		// Not strict, so empty pages are reported as warnings.
		return checkPages(prj, countEmptyPlaceholders, ensureAtLeastOneUsedArea, false, progressCallback);
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prj, boolean countEmptyPlaceholders, boolean ensureAtLeastOneUsedArea,
			boolean strict) {
		return checkPages(prj, countEmptyPlaceholders, ensureAtLeastOneUsedArea, strict, null);
	}

	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkPages(ProjectDocument prj, boolean countEmptyPlaceholders, boolean ensureAtLeastOneUsedArea,
			boolean strict, ProgressCallback<Float> progressCallback) {
		// Makes one pass over the groups, adding up empty and filled placeholders. Empty pages
		// take precedence over empty placeholders, so at most one of those two is reported, and
		// the empty-project check is independent of both.
		List<CWProjectScrubResult<CWPrjCheckResult>> errros = new ArrayList<>();

		float progressCounter = 0;
		float progressTotal = prj.getGroups().size();
		
		int filledAreasCount = 0;
		int emptyAreasCount = 0;
		GroupId groupFirstEmptyPage = null;
		GroupId groupFirstEmptyArea = null;
		Area firstEmptyArea = null;
		int totalEmptyPages = 0;

		for (Group group : prj.getGroups()) {
			GroupId gid = group.getId();

			ResultCheckEmptyAreas emptyResult = checkEmptyAreas(group);
			emptyAreasCount += emptyResult.getTotalCountEmptyAreas();
			filledAreasCount += emptyResult.getTotalCountFilledAreas();
			// emptyAreasCount is the running total, so this picks the first group in order that
			// adds an empty area.
			if (groupFirstEmptyArea == null && emptyAreasCount > 0) {
				groupFirstEmptyArea = gid;
				firstEmptyArea = emptyResult.getFirstEmptyArea();
			}
			if (emptyResult.isGroupEmpty()) {
				totalEmptyPages++;
				if (groupFirstEmptyPage == null) {
					groupFirstEmptyPage = gid;
				}
			}
			
			if(progressCallback != null){
				progressCounter++;
				progressCallback.notifyProgress(progressCounter / progressTotal);
			}
		}

		if (totalEmptyPages > 0) {
			// strict turns the empty-page warning into CRITICAL_EMPTY_PAGE. Example: 2 empty
			// groups out of 10 give one result with count 2 and the first empty group.
			if (!strict) {
				errros.add(new CWProjectScrubResult<>(new CWPrjCheckResult(WARNING_EMPTY_PAGE, totalEmptyPages, null, groupFirstEmptyPage)));
			} else {
				errros.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_EMPTY_PAGE, totalEmptyPages, null, groupFirstEmptyPage)));
			}

		} else if (emptyAreasCount > 0) {
			errros.add(new CWProjectScrubResult<>(
					new CWPrjCheckResult(WARNING_EMPTY_PLACEHOLDER, emptyAreasCount, null, groupFirstEmptyArea, firstEmptyArea.getId())));
		}

		// Either flag triggers the empty-project error; with both off, a project without filled
		// areas is never flagged as empty.
		if (filledAreasCount == 0 && (ensureAtLeastOneUsedArea || countEmptyPlaceholders)) {
			errros.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_EMPTY_PROJECT)));
		}

		return errros;
	}

	/**
	 * Checks all places where addresses are used: shipping copy and the "hidden" area and tries to repair probably
	 * required entries
	 */
	public static List<CWProjectScrubResult<CWPrjCheckResult>> checkAndRepairAddress(ProjectDocument prj) {
		// Reads the address abstraction of the ARTWORK_ADDRESS area. A placeholder address or a
		// blank required field gives one CRITICAL_BROKEN_ADDRESS result for the address side.
		// Otherwise the optional fields are repaired in place and the list stays empty.
		List<CWProjectScrubResult<CWPrjCheckResult>> errors = new ArrayList<>();

		Area area = prj.getArea(UID.ARTWORK_ADDRESS);
		AreaHtmlWithAddress addr = area.getAbstraction(AreaHtmlWithAddress.class);

		if (addr.isPlaceholderAddress() || hasBadFields(addr.getAddress())) {
			errors.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CRITICAL_BROKEN_ADDRESS, 1, new Exception("Address is not correct"), GroupId.AddressSide, area.getId())));
		} else {
			repairAddress(addr.getAddress());
		}

		return errors;
	}

	/**
	 * A null address counts as bad; otherwise the result is true when any of the seven required
	 * fields is blank. The |= chain evaluates all seven.
	 */
	private static boolean hasBadFields(Address address) {
		if (address == null) {
			return true;
		}

		boolean empty = false;
		empty |= UtilText.isBlank(address.getFirstname());
		empty |= UtilText.isBlank(address.getLastname());
		empty |= UtilText.isBlank(address.getStreet());
		empty |= UtilText.isBlank(address.getZip());
		empty |= UtilText.isBlank(address.getIsoCountry());
		empty |= UtilText.isBlank(address.getCountry());
		empty |= UtilText.isBlank(address.getCity());

		return empty;
	}

	/**
	 * fills the other fields with empty strings
	 *
	 * @param addr
	 */
	private static void repairAddress(Address addr) {
		// Only a null city part or state province is replaced by an empty string, and existing
		// values are kept.
		if (addr.getCityPart() == null) {
			addr.setCityPart("");
		}
		if (addr.getStateProvince() == null) {
			addr.setStateProvince("");
		}

	}

	/**
	 * Turns an error Result into an IOException that wraps the error's exception; otherwise it
	 * returns the value.
	 */
	public static <T> T unwrap(Result<T, ? extends Err> result) throws IOException {
		if (result.hasErr()) {
			throw new IOException(result.getErr().asException());
		}
		return result.get();
	}

	public static <T> T unwrap(Optional<T> optional) throws IOException {
		// An absent Optional becomes an IOException with a fixed message.
		if (!optional.isPresent()) {
			throw new IOException("expected value not available");
		}
		return optional.get();
	}

}
