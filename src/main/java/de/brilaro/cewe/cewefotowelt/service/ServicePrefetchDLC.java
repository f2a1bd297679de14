/*
 * Prefetches downloadable content for the configured photobook styles, fonts and backgrounds.
 * prefetch reads the three resource string arrays on the calling thread, then forks one task into
 * a new thread group. That task builds one job per style, font and background and runs them
 * through Forked.forked with MAX_SIMULTANEOUS_DOWNLOADS as the limit, then publishes a
 * PrefetchingDone instance through Services. After that signal the same task still downloads each
 * style's full dependencies, one style at a time, so the signal comes before that second phase.
 * All jobs share the one DLCManager and serialize their addDefault calls by locking on it.
 */
package de.brilaro.cewe.cewefotowelt.service;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.services.Services;

/**
 * Iterates all designstyles of the products, loads them, ensures the resources, logs or ignores errors, just downloads
 * the relevant template meta data
 */
public class ServicePrefetchDLC {
	/**
	 * Limit passed both to the first job batch and to each style's dependency download.
	 */
	public static final int MAX_SIMULTANEOUS_DOWNLOADS = 4;

	public static final String ID = "de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC";

	public static void prefetch(Context ctx, DLCManager dlc) {
		UtilCard.prefetchDesignCategories(ctx);
		final String[] styles = ctx.getResources().getStringArray(R.array.photobook_styles);
		final String[] fonts = ctx.getResources().getStringArray(R.array.fonts);
		final String[] backgrounds = ctx.getResources().getStringArray(R.array.backgrounds);

		// the prefetching runs in its own thread group
		ThreadGroup group = new ThreadGroup(Thread.currentThread().getThreadGroup(), ServicePrefetchDLC.class.getName());
		// An InterruptedException anywhere in this body ends all remaining prefetching, including
		// the per-style dependency loop below.
		Forked.forkInto(group, () -> {
			try {
	
				long perfctx = PerfCtr.startMeasure();
				try {
					// Jobs are only collected here; none of them runs until Forked.forked is
					// called.
					List<Forked.Job> jobs = new ArrayList<>(32);
					for (final String styleName : styles) {
						jobs.add(() -> {
							try {
	
								// read the designstyle
								DesignStyleV2 designStyle = dlc.getDesignStyle(styleName);
	
								// enqueue DS
								{
									List<String> forRequest = new ArrayList<>();
									forRequest.add(styleName);
	
									// The jobs share one manager, so each group of addDefault
									// calls holds the manager's lock; passepartouts are registered
									// under the CLIPART type.
									synchronized (dlc) {
										dlc.addDefault(DLCManager.DLCType.DESIGN_STYLE, forRequest);
	
										// enqueue passepartouts
	
										dlc.addDefault(DLCManager.DLCType.CLIPART,
												Arrays.asList(designStyle.gatherRequiredPassepartouts()));
	
										// enqueue cliparts
										dlc.addDefault(DLCManager.DLCType.CLIPART,
												Arrays.asList(designStyle.gatherRequiredCliparts()));
	
										// enqueue backgrounds
										dlc.addDefault(DLCManager.DLCType.BACKGROUND,
												Arrays.asList(designStyle.gatherRequiredBackgrounds()));
	
										// enqueue fonts
										dlc.addDefault(DLCManager.DLCType.FONT,
												Arrays.asList(designStyle.gatherRequiredFonts()));
									}
									// One layout-collection request per orientation value, each
									// taking the lock on its own.
									for (OrientationEnum orientationEnum : OrientationEnum.values()) {
										synchronized (dlc) {
											dlc.addDefault(DLCManager.DLCType.LAYOUT_COLLECTION, Arrays.asList(designStyle.gatherRequiredLayoutCollections(orientationEnum)));
										}
									}
	
								}
	
							} catch (DLCManager.DLCManagerException e) {
								// A style that cannot be read is logged and skipped, and the other
								// jobs carry on.
								org.slf4j.LoggerFactory.getLogger(ServicePrefetchDLC.class).error(
										"Could not prefetch designStyle: " + styleName, e);
							}
						});
					}
	
					// enqueue the configured fonts and backgrounds
					for (final String font : fonts) {
						jobs.add(() -> {
							LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Trying to download font: " + font);
							// The download is not awaited: the callback only logs a failure and
							// returns Result.none(), and the font is added as a default whether or
							// not the download succeeds.
							dlc.ensureFont(font).logErr().whenDone(Exec.inBackground(), re -> {
								if (re.hasErr()) {
									LoggerFactory.getLogger(ServicePrefetchDLC.class).info(
											"Download for font failed: " + font);
								}
								return Result.none();
							});
							synchronized (dlc) {
								dlc.addDefault(DLCManager.DLCType.FONT, Arrays.asList(font));
							}
						});
					}
					for (final String background : backgrounds) {
						jobs.add(() -> {
							LoggerFactory.getLogger(ServicePrefetchDLC.class).info(
									"Trying to download bg: " + background);
							// Same pattern as the font jobs: start the fetch, log a failure later,
							// and register the default at once.
							dlc.getBackground(background).logErr().whenDone(Exec.inBackground(), re -> {
								if (re.hasErr()) {
									LoggerFactory.getLogger(ServicePrefetchDLC.class).info(
											"Download for bg failed: " + background);
								}
								return Result.none();
							});
							synchronized (dlc) {
								dlc.addDefault(DLCManager.DLCType.BACKGROUND, Arrays.asList(background));
							}
						});
					}
	
					Forked.forked(jobs, MAX_SIMULTANEOUS_DOWNLOADS);
				} finally {
					// Inside finally, so PrefetchingDone is published even when building or
					// running the jobs throws, for example on interruption.
					signalCompletion(ctx);
					PerfCtr.stopMeasure("prefetch resources", perfctx);
				}

				// download all dependencies of each design style, one style after another
				for (final String styleName : styles) {
					try {
						// The design style is read a second time here; a style that fails to load
						// is skipped silently and the loop moves on to the next one.
						DesignStyleV2 designStyle = dlc.getDesignStyle(styleName);
						UtilDownload.downloadStyleDependencies(
								dlc,
								designStyle,
								MAX_SIMULTANEOUS_DOWNLOADS,
								new UtilDownload.ErrorCallback() {
									@Override
									public void onError(String fileType, String fileName, Throwable throwable) {
										Log.e(getClass(),
												String.format(
														"Download failed for %s %s (%s)",
														fileType, fileName, throwable.toString()));
									}
								}
						);
					} catch (DLCManager.DLCManagerException ex) {
						// ignore
					}
				}
			} catch (InterruptedException ex) {
				// interrupted, stop prefetching
			}		
		});
	}

	private static void signalCompletion(Context ctx) {
		// Publishes a fresh PrefetchingDone marker through Services under the UIController
		// instance, then starts the returned handle.
		Services.provide(UIController.getInstance(ctx), new PrefetchingDone()).start();
	}

	/**
	 * Empty marker type; an instance only signals that the first prefetch phase has finished.
	 */
	public static final class PrefetchingDone {
	}
}
