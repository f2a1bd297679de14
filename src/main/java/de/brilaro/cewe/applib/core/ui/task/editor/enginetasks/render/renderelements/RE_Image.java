package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RImage;

import java.util.List;
import java.util.function.Function;

import std.Result;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * A photo (or a page background) of the editor: the image is read from the project's data
 * sources, scaled to the pinned resolution, its effects applied, and drawn through the area's
 * inner image matrix (image pixels to area units). An empty area shows the placeholder picture.
 * While the effects menu is open the element shows a preview of other effects: left of the
 * splitter the photo as it is, right of it with the previewed effects.
 */
public class RE_Image extends AbsRenderElementPinned<RImage>
{
	/** Longest side an image is decoded at, in pixels. */
	static final int MAX_DECODE = 2048;

	private final ImageController mImageController;
	private final IBitmap mPlaceholder;
	private final Function<Id, ?> mLoadingProgress;
	private final CWProject<?> mProject;
	private final ImagePreviews mImagePreviews;

	private volatile boolean mEffectsPreview;
	private volatile List<FilterSettings> mPreviewEffects;
	private volatile float mEffectSplit;
	private IBitmap mOriginalPinned;
	private int mReloads;

	public RE_Image(IGraphics graphics, ImageCache renderCache, ImageCache prepareCache, RImage object,
			ImageController imageController, IBitmap placeholder, Function<Id, ?> loadingProgress, CWProject<?> project,
			ImagePreviews imagePreviews)
	{
		super(graphics, prepareCache, object, renderCache, imageController.getDSPool());
		mImageController = imageController;
		mPlaceholder = placeholder;
		mLoadingProgress = loadingProgress;
		mProject = project;
		mImagePreviews = imagePreviews;
	}

	public Id getFile()
	{
		return getObject().getFile();
	}

	/** The loading progress the app reports for the image's source, null when unknown. */
	public Object getLoadingProgress()
	{
		return mLoadingProgress == null || getFile() == null ? null : mLoadingProgress.apply(getFile());
	}

	@Override
	protected int getRenderKey()
	{
		int result = super.getRenderKey();
		if (!isEmpty())
		{
			result = 37 * result + getFile().toString().hashCode();
			float[] m = new float[9];
			getObject().getInnerImageMatrix(m);
			for (float v : m)
			{
				result = 37 * result + Float.floatToIntBits(v);
			}
			List<FilterSettings> effects = getEffects();
			result = 37 * result + (effects == null ? 0 : effects.hashCode());
			result = 37 * result + (mEffectsPreview ? 1 : 0);
		}
		return result;
	}

	@Override
	protected Integer getPrepareKey(boolean pDraftMode, float pScale)
	{
		return 37 * (37 * super.getPrepareKey(pDraftMode, pScale) + Float.floatToIntBits(pScale)) + mReloads;
	}

	/** The effects drawn: the previewed ones while the preview is on, else the area's. */
	private List<FilterSettings> getEffects()
	{
		return mEffectsPreview && mPreviewEffects != null ? mPreviewEffects : getObject().getEffects();
	}

	/** The photo read anew on the next preparation, not taken from the prepare cache. */
	public void removeFromPrepareCache()
	{
		mReloads++;
	}

	/**
	 * Draws the image, with the given effects, through the inner matrix onto the canvas whose
	 * units are pixels at the given scale (pixels per area unit).
	 */
	private void drawImage(ICanvas canvas, float scale, List<FilterSettings> effects) throws Exception
	{
		final Id file = getFile();
		final Dimension orig = UtilBitmap.getRotatedDimension(mGraphics, mDSPool, file, VFS.getCache(), false).get();
		final float[] m = new float[9];
		getObject().getInnerImageMatrix(m);
		// the size the image is shown at, in pixels
		final float shown = (float) Math.hypot(m[0], m[3]) * scale;
		final int want = Math.max(1, Math.min(MAX_DECODE, Math.round(Math.max(orig.getWidth(), orig.getHeight()) * shown)));
		final Result<IBitmap, ?> dec = UtilBitmap.decodeBitmap(mGraphics, mDSPool, file, Scale.scaleToFitInside(want, want));
		if (dec.hasErr())
		{
			throw new java.io.IOException("image " + file + " not readable: " + dec.getErr());
		}
		final IBitmap bmp = dec.get();
		try
		{
			if (effects != null && !effects.isEmpty())
			{
				FilterStack stack = FilterStack.create();
				try
				{
					stack.run(effects, bmp);
				}
				finally
				{
					stack.destroy();
				}
			}
			final IMatrix inner = mGraphics.createMatrix();
			inner.setValues(m);
			final IPaint p = mGraphics.createPaint();
			p.setFilterBitmap(true);
			canvas.save();
			try
			{
				canvas.scale(scale, scale);
				canvas.concat(inner);
				// from decoded pixels to original pixels
				canvas.scale(orig.getWidth() / (float) bmp.getWidth(), orig.getHeight() / (float) bmp.getHeight());
				canvas.drawBitmap(bmp, 0, 0, p);
			}
			finally
			{
				canvas.restore();
			}
		}
		finally
		{
			UtilBitmap.destroy(bmp);
		}
	}

	@Override
	protected void renderPinned(IBitmap pinnedBitmap, float scale) throws Exception
	{
		drawImage(mGraphics.createCanvas(pinnedBitmap), scale, getEffects());
		if (mEffectsPreview)
		{
			IBitmap original = mGraphics.createBitmap(pinnedBitmap.getWidth(), pinnedBitmap.getHeight());
			drawImage(mGraphics.createCanvas(original), scale, getObject().getEffects());
			mOriginalPinned = original;
		}
	}

	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScaleHighRes) throws Exception
	{
		drawImage(canvas, resScaleHighRes.get(), getEffects());
	}

	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes)
	{
		if (mEffectsPreview)
		{
			return false;
		}
		final float px = Math.max(getWidth(), getHeight()) * resScaleHighRes.get();
		return px > getMaxResPinned().get();
	}

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		final float sx = getWidth() * scale / mPinnedBmp.getWidth();
		final float sy = getHeight() * scale / mPinnedBmp.getHeight();
		final IPaint p = canvas.getGraphics().createPaint();
		p.setFilterBitmap(true);
		canvas.save();
		try
		{
			canvas.scale(sx, sy);
			canvas.drawBitmap(mPinnedBmp, 0, 0, p);
			final IBitmap original = mOriginalPinned;
			if (mEffectsPreview && original != null && mEffectSplit > 0)
			{
				canvas.clipRect(0, 0, mPinnedBmp.getWidth() * mEffectSplit, mPinnedBmp.getHeight());
				canvas.drawBitmap(original, 0, 0, p);
			}
		}
		finally
		{
			canvas.restore();
		}
	}

	/** The placeholder picture centred on a light grey area. */
	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float surX, float surY, float scale)
	{
		final IPaint p = canvas.getGraphics().createPaint();
		p.setColor(0xFFE0E0E0);
		p.setStyle(IPaint.Style.FILL);
		canvas.drawRect(0, 0, surX, surY, p);
		if (mPlaceholder != null && mPlaceholder.getWidth() > 0)
		{
			final float s = Math.min(surX, surY) / 3f / Math.max(mPlaceholder.getWidth(), mPlaceholder.getHeight());
			canvas.save();
			try
			{
				canvas.translate((surX - mPlaceholder.getWidth() * s) / 2f, (surY - mPlaceholder.getHeight() * s) / 2f);
				canvas.scale(s, s);
				canvas.drawBitmap(mPlaceholder, 0, 0, p);
			}
			finally
			{
				canvas.restore();
			}
		}
	}

	@Override
	protected boolean isBufferingNeeded()
	{
		return false;
	}

	@Override
	public float getPreviewAspectRatio()
	{
		return getWidth() / getHeight();
	}

	@Override
	public boolean isRenderBufferTransparent()
	{
		return false;
	}

	/**
	 * Starts the effect preview; the splitter starts at the given percent of the width.
	 */
	public void enableEffectsPreview(int borderPercent)
	{
		mEffectSplit = Math.max(0, Math.min(100, borderPercent)) / 100f;
		mPreviewEffects = getObject().getEffects();
		mEffectsPreview = true;
	}

	/**
	 * Ends the effect preview; true when it was on. The element is prepared again without it.
	 */
	public boolean disableEffectsPreview()
	{
		final boolean was = mEffectsPreview;
		mEffectsPreview = false;
		mPreviewEffects = null;
		final IBitmap original = mOriginalPinned;
		mOriginalPinned = null;
		if (original != null)
		{
			UtilBitmap.destroy(original);
		}
		return was;
	}

	public void setEffectPreviewSplitPos(float f)
	{
		mEffectSplit = Math.max(0f, Math.min(1f, f));
	}

	/**
	 * Shows the given effects in the preview: the pinned bitmap is rendered again with them.
	 */
	public void updateEffectPreview(List<FilterSettings> filterSettings) throws Exception
	{
		mPreviewEffects = filterSettings;
		if (!mEffectsPreview || mPinnedBmp == null || isEmpty())
		{
			return;
		}
		lockPreparationInterruptibly();
		try
		{
			final IBitmap bmp = mGraphics.createBitmap(mPinnedBmp.getWidth(), mPinnedBmp.getHeight());
			drawImage(mGraphics.createCanvas(bmp), mPinnedBmp.getWidth() / getWidth(), filterSettings);
			mPinnedBmp = bmp;
		}
		finally
		{
			unlockPreparation();
		}
	}

	@Override
	public void destroy()
	{
		super.destroy();
		final IBitmap original = mOriginalPinned;
		mOriginalPinned = null;
		if (original != null)
		{
			UtilBitmap.destroy(original);
		}
	}
}
