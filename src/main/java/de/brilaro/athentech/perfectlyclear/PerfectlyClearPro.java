/*
 * Applies the native Perfectly Clear correction to an RGBA bitmap as a stateful image filter, with
 * calls expected in the order prepare, run, unprepare. prepare stores the settings and picks the
 * cache alias. It then obtains a Precalc analysis of the source image at a bounded size. run
 * passes the bitmap, that analysis and every setting to the native apply call and reports failure
 * codes as exceptions. unprepare releases the analysis.
 */
package de.brilaro.athentech.perfectlyclear;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.ImageFilterStateful;
import com.brilaro.wdg.filter.Template;

import de.brilaro.jkvc.SessionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PerfectlyClearPro<Settings extends SettingsPerfectlyClearDefault>
		implements ImageFilterStateful<Settings> {
	public static final String ID = "PerfectlyClearPro";
	public static final String KEY_JKVC = "jkvcAlias";
	/**
	 * Pixel format code given to both native calls; Precalc reuses it so analysis and apply agree.
	 */
	final static int PIXEL_FORMAT = 1;
	private static Set<PixelFormat> SUPPORTED_FORMATS = EnumSet.of(PixelFormat.PM_RGBA_8888);
	private Precalc mPrecalc;
	private Settings mSettings;
	/**
	 * One-element array that carries the exposure value into the native call and the value it
	 * writes back out.
	 */
	private int[] mTmp;
	/**
	 * Cache alias for Precalc; null turns off both cache load and save.
	 */
	private String mJKVCAlias;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public List<Template<Settings>> getTemplates() {
		Template.TemplateBuilder<Settings> b = Template.create();
		b.add("default", SettingsPerfectlyClearDefault.class);
		b.add("fixDark", SettingsPerfectlyClearFixDark.class);
		b.add("fixTint", SettingsPerfectlyClearFixTint.class);
		b.add("beautify", SettingsPerfectlyClearBeautify.class);

		return b.build();
	}

	@Override
	public void prepare(FilterContext<Settings> fc, IBitmap bitmap) {
		// Reset on every prepare so no exposure value carries over between images.
		mTmp = new int[] { 0 };
		mSettings = fc.getSettings();
		mJKVCAlias = fc.getSettings().cacheAlias().get();

		// The alias is kept only if a session provider is registered for it; otherwise it becomes
		// null and Precalc always computes.
		if (mJKVCAlias != null) {
			if (!SessionManager.hasSessionProvider(mJKVCAlias)) {
				mJKVCAlias = null;
			}
		}

		Dimension originSize = fc.getOrigin().getDimension();

		int maxSize = 1200;

		Scale scale = null;
		// Only the smaller side is tested: a 4000x3000 origin (3000 > 1200) is fitted inside
		// 1200x1200, while 3000x1000 (1000 <= 1200) is fitted inside its own size.
		if (Math.min(originSize.getWidth(), originSize.getHeight()) > maxSize) {
			scale = Scale.scaleToFitInside(maxSize, maxSize);
		} else {
			scale = Scale.scaleToFitInside(originSize.getWidth(), originSize.getHeight());
		}
		Dimension dim = scale.apply(originSize);

		mPrecalc = Precalc.getPrecalc(mJKVCAlias, fc.getOrigin(), dim, scale);
	}

	@Override
	public void run(FilterContext<Settings> context, IBitmap bitmap) {
		// Only an explicit FALSE skips the filter; a null value counts as enabled.
		if (!Boolean.FALSE.equals(context.getSettings().enabled().get())) {
			int res = applyParam(mSettings, bitmap, mPrecalc);
			// Native code -1 becomes OutOfMemoryError; any other nonzero code becomes a
			// RuntimeException carrying that code.
			if (res == -1) {
				throw new OutOfMemoryError("Perfectly Clear Pro has OOM");
			} else if (res != 0) {
				throw new RuntimeException("Perfectly Clear Pro failed with code " + res);
			}
		}
	}

	@Override
	public void unprepare() {
		// Needs a prior prepare, since mPrecalc is only set there.
		mPrecalc.destroy();
		mPrecalc = null;
	}

	@Override
	public Set<PixelFormat> getSupportedFormats() {
		return SUPPORTED_FORMATS;
	}

	private int applyParam(Settings spcd, IBitmap bitmap, Precalc precalcBitmap) {
		// With exposure disabled, 0 is passed and the native side runs auto exposure instead.
		if (spcd.exposure().get().enabled().get()) {
			mTmp[0] = spcd.exposure().get().value().get();
		} else {
			mTmp[0] = 0;
		}

		// Target width over analysis width: a 2400-wide bitmap with a 1200-wide Precalc gives 2.0.
		final float ratio = bitmap.getWidth() / (float)mPrecalc.getWidth();
		ByteBuffer bb = bitmap.lockData();
		try {
			((Buffer) bb).clear();
			ByteBuffer bb0 = precalcBitmap.getData();
			((Buffer) bb0).clear();
			int bytesPerPixel = bitmap.getPixelFormat().getBitsPerPixel() / 8;
			int res = applyParam(bb, bitmap.getWidth(), bitmap.getHeight(), bytesPerPixel, bb0, ratio, !spcd.exposure().get().enabled().get(),
					mTmp, spcd.exposure().get().aggressiveMode().get().getValue(),
					spcd.exposure().get().maxAutoExposure().get(),
					spcd.tint().get().enabled().get(), spcd.tint().get().mode().get().getValue(),
					spcd.tint().get().value().get(), spcd.vibrancy().get().enabled().get(),
					spcd.vibrancy().get().value().get(), spcd.contrast().get().blackEnhance().get(),
					spcd.contrast().get().enabled().get(), spcd.contrast().get().mode().get().getValue(),
					spcd.contrast().get().value().get(), spcd.sharpen().get().enabled().get(),
					spcd.sharpen().get().value().get(), spcd.skinTone().get().enabled().get(),
					spcd.skinTone().get().version().get(), spcd.skinTone().get().value().get(),
					spcd.dcf().get().enabled().get(), spcd.dcf().get().mode().get().getValue(),
					spcd.lightDiffusion().get(), spcd.contrast().get().biasMode().get().getValue(),
					spcd.contrast().get().biasScale().get());

			// In auto mode the exposure the native side chose is written back into the settings
			// for the caller to read.
			if (!spcd.exposure().get().enabled().get()) {
				spcd.exposure().get().value().set(mTmp[0]);
			}
			return res;
		} finally {
			// Unlocked in finally so a failing native call never leaves the bitmap locked.
			bitmap.unlockData();
		}

	}

	/**
	 * Converts each boolean to 1 or 0 and passes width * bytesPerPixel as the row stride, so rows
	 * must be tightly packed.
	 */
	private int applyParam(ByteBuffer bb, int width, int height, int bytesPerPixel,
			ByteBuffer bb0, float ratio, boolean autoexpo, int[] retProgresutv, int aggressiveMode,
			int maxAutoExposureEv, boolean isTint, int tintType, float tint, boolean isVibrancy,
			int vibrancy, int blackEnhance, boolean isContrast, int contrastType, float contrast,
			boolean isSharpen, float sharpen, boolean isSkinTone, int skinToneType, float skinTone,
			boolean isDCF, int dcf, boolean lightEnh, int biasMode, float biasScale) {
		// the native side writes the resulting exposure value back into this buffer
		ByteBuffer cbb = ByteBuffer.allocateDirect(4);
		// Only the low byte of the value is stored in the first of the four bytes; clear then
		// rewinds to 0 for the native side.
		cbb.put((byte)retProgresutv[0]);
		((Buffer) cbb).clear();
		int res = com.athentech.imaging.PerfectlyClearPro.ApplyImageParamDirectBufferMT(width, height,
				bytesPerPixel, width * bytesPerPixel, PIXEL_FORMAT, bb, bb0, ratio,
				isTint == true ? 1 : 0, tintType, tint, isVibrancy == true ? 1 : 0, vibrancy,
				autoexpo == true ? 1 : 0, aggressiveMode, maxAutoExposureEv, cbb, isContrast == true ? 1
						: 0, contrast, contrastType, blackEnhance, biasMode, biasScale,
				isSharpen == true ? 1 : 0, sharpen, isSkinTone == true ? 1 : 0, skinToneType,
				skinTone, isDCF == true ? 1 : 0, dcf, lightEnh == true ? 1 : 0);

		((Buffer) cbb).clear();
		// The first byte is read back unsigned, so the result lies in 0..255.
		retProgresutv[0] = cbb.get() & 0xFF;
		return res;
	}

}
