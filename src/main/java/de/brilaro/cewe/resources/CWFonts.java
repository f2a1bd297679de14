/*
 * Imports every font under the "fonts" folder of the resource data source into the font manager of
 * each given graphics object. setupFonts lists the font families and queues one job per family.
 * Each job lists that family's files, reads weight and slant from each file name, and hands the
 * resulting definition to addFont. addFont wraps the font manager and resources in an FCtx, and
 * importTF streams the file into the manager. Time spent listing and time spent importing are
 * logged separately.
 */
package de.brilaro.cewe.resources;

import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.cewe.resources.provider.fontsprovider.impl.FontDefinitionImpl;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

public class CWFonts {


	/**
	 * Jobs are only collected inside the try; none runs before the finally block, so a listing
	 * failure still runs the jobs already queued.
	 */
	public static void setupFonts(final CWResources resources, IGraphics... igList) {
		ArrayList<Forked.Job> jobs = new ArrayList<>(8);
		long taken = System.currentTimeMillis();
		try {
			final DataSource ds = resources.getResources();
			Result<List<DTO>, DSErr> result = DS.list(ds, Path.create("fonts"));
			if (result.isOk()) {
				for (final DTO font : result.get()) {
					jobs.add(() -> {
						// The family name is the last segment of the entry's id, and it is reused
						// as the folder name in the next listing.
						String family = font.get(DTId.class).get().getLastSegment();

						Result<List<DTO>, DSErr> listResult = DS.list(ds, Path.create("fonts", family));
						if (listResult.isOk()) {
							for (DTO variant : listResult.get()) {
								// The file name is the last segment of the variant's path, and
								// importTF later uses it as the path segment.
								String fileName = variant.get(DTPath.class).get().getSegment(variant.get(DTPath.class).get().getSegmentCount() - 1);
								try {
									// file names look like "<weight>_<slant>.<ext>"
									String weightString = fileName;
									// Example: "400_0.ttf" becomes "400_0", so the weight value is
									// 400 and the slant value is 0.
									if (fileName.contains(".")) {
										weightString = fileName.substring(0, fileName.lastIndexOf('.'));
									}
									// A name without '_' makes indexOf return -1 and substring
									// throw; the catch below logs it and skips only that file.
									FontStyle.Weight weight = FontStyle.Weight.getByValue(Integer.valueOf(weightString.substring(0, weightString.indexOf('_'))));
									FontStyle.Slant slant = FontStyle.Slant.getByValue(Integer.valueOf(weightString.substring(weightString.indexOf('_') + 1)));
									FontDefinitionImpl fontDef = new FontDefinitionImpl(family, fileName, weight.getValue(), slant.getValue());
									// The same definition is imported into each graphics object;
									// an empty igList parses names but imports nothing.
									for (IGraphics ig : igList) {
										addFont(fontDef, resources, ig);
									}
								} catch (Exception e) {
									LoggerFactory.getLogger(CWFonts.class).error("Could not add font:" + family + ", " + fileName, e);
								}
							}
						} else {
							// A family whose listing fails is logged and skipped; other jobs are
							// unaffected.
							Log.e(CWFonts.class, listResult.getErr().asException());
						}
					});
				}
			} else {
				Log.e(CWFonts.class, result.getErr().asException());
			}
		} finally {
			// This covers only listing and job creation, because the jobs have not run yet.
			taken = System.currentTimeMillis() - taken;
			Log.d(CWFonts.class,"iteration took " + taken);
			taken = System.currentTimeMillis();


			try {
				Forked.forked(jobs, 8);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked, so callers need not declare
				// InterruptedException.
				throw new InterruptedRuntimeException(e);
			} finally {
				taken = System.currentTimeMillis() - taken;
				Log.d(CWFonts.class,"import took " + taken);
			}
		}
	}


	/**
	 * A new context is built for each call, so nothing is shared between imports.
	 */
	public static void addFont(final FontsProvider.FontDefinition fontDef, final CWResources resources, final IGraphics ig) {
		FCtx ctx = new FCtx();
		ctx.fontManager = ig.getFontManager();
		ctx.resources = resources;

		importTF(ctx, fontDef.getFamily(), fontDef.getResName(), fontDef.getWeight(), fontDef.getSlant());
	}

	// ---------------- private methods -------------------------------------------------------------------------------

	private static ITypeface importTF(FCtx ctx, String fontFamily, String path, FontStyle.Weight weight, FontStyle.Slant slant) {

		// Reads "fonts/<family>/<resName>" and passes the stream to importTypeface with normal
		// width; failures raised here inside setupFonts are caught and logged per file.
		return DS.read(ctx.resources.getResources(), Path.create("fonts", fontFamily, path),
				(is) -> {
					return Result.ok(ctx.fontManager.importTypeface(is, fontFamily,
							new FontStyle(weight, FontStyle.Width.NORMAL_WIDTH, slant)));
				}).assertOk().get();
	}



	/**
	 * The private constructor means only the enclosing CWFonts can create this context.
	 */
	static class FCtx {
		private FontManager fontManager;
		private CWResources resources;

		private FCtx() {}
	}
}
