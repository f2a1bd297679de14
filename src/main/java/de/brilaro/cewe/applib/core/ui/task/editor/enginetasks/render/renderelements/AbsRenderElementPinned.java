package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RObject;

import java.io.IOException;

import std.datasource.DataSourcePool;

/**
 * A render element whose content is prepared once into a "pinned" bitmap of at most
 * {@link #getMaxResPinned()} pixels on its longer side, kept in the prepare cache under the
 * prepare key, and drawn scaled from it. When the page is zoomed in beyond the pinned resolution,
 * a high-resolution bitmap is rendered for that scale and drawn instead.
 */
public abstract class AbsRenderElementPinned<T extends RObject> extends AbsRenderElement<T>
{
	/** Longer side of a pinned bitmap, in pixels. */
	public static final int MAX_RES_PINNED = 1024;

	protected final ImageCache mPrepImgCache;
	protected final DataSourcePool mDSPool;

	protected IBitmap mPinnedBmp;
	private Integer mPinnedKey;

	private IBitmap mHighResBmp;
	private float mHighResScale;
	private boolean mForceHighRes;

	protected AbsRenderElementPinned(IGraphics graphics, ImageCache prepImgCache, T object,
			ImageCache placeholderCache, DataSourcePool dsPool)
	{
		super(graphics, placeholderCache, object);
		mPrepImgCache = prepImgCache;
		mDSPool = dsPool;
	}

	/** Renders the content into the pinned bitmap, at the given pixels per area unit. */
	protected abstract void renderPinned(IBitmap pinnedBitmap, float scale) throws Exception;

	/** Renders the content at the high-resolution scale onto the canvas (0,0 = area top left). */
	protected abstract void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScaleHighRes) throws Exception;

	protected abstract boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes);

	/**
	 * Whether a new preparation only updates the content already shown: then the old pinned bitmap
	 * stays drawn until the new one is ready.
	 */
	protected boolean shouldDoPrepareAsUpdate()
	{
		return false;
	}

	protected MaxResPinned getMaxResPinned()
	{
		return new MaxResPinned(MAX_RES_PINNED);
	}

	/** The pixels per area unit of the pinned bitmap: the scale, limited by the pinned resolution. */
	private float getPinnedScale()
	{
		final float longer = Math.max(getWidth(), getHeight());
		return getMaxResPinned().get() / longer;
	}

	@Override
	public boolean isPrepareNeeded(float scale)
	{
		if (isEmpty() || isDestroyed())
		{
			return false;
		}
		return mPinnedBmp == null || !getPrepareKey(false, getPinnedScale()).equals(mPinnedKey);
	}

	@Override
	public void prepare(float pScale, boolean pForceNow) throws IOException
	{
		if (isEmpty() || isDestroyed())
		{
			return;
		}
		lockPreparation();
		try
		{
			final float pinnedScale = getPinnedScale();
			final Integer key = getPrepareKey(false, pinnedScale);
			if (mPinnedBmp != null && key.equals(mPinnedKey))
			{
				return;
			}
			if (!shouldDoPrepareAsUpdate())
			{
				mState = State.PREPARING;
			}
			final String cacheKey = getClass().getSimpleName() + ":" + key;
			IBitmap bmp = mPrepImgCache == null ? null : mPrepImgCache.get(cacheKey);
			if (bmp == null)
			{
				final int bw = Math.max(1, Math.round(getWidth() * pinnedScale));
				final int bh = Math.max(1, Math.round(getHeight() * pinnedScale));
				bmp = mGraphics.createBitmap(bw, bh);
				renderPinned(bmp, pinnedScale);
				if (mPrepImgCache != null)
				{
					mPrepImgCache.put(cacheKey, bmp);
				}
			}
			mPinnedBmp = bmp;
			mPinnedKey = key;
			mHighResBmp = null;
			resetErrorAndWarning();
			mState = State.RENDER_READY;
		}
		catch (IOException e)
		{
			setError(e);
			mState = State.CREATED;
			throw e;
		}
		catch (Exception e)
		{
			setError(e);
			mState = State.CREATED;
			throw new IOException(e);
		}
		finally
		{
			unlockPreparation();
		}
	}

	@Override
	public void setForceHighRes(boolean val)
	{
		mForceHighRes = val;
	}

	@Override
	public boolean isHighResNeeded(float scale)
	{
		if (isEmpty() || mState != State.RENDER_READY)
		{
			return false;
		}
		return mForceHighRes || isHighResNeededSpecific(new ResScaleHighRes(scale));
	}

	@Override
	public boolean isHighResReady(float scale)
	{
		return mHighResBmp != null && mHighResScale == scale;
	}

	@Override
	public void renderHighRes(float scale) throws Exception
	{
		final int bw = Math.max(1, Math.round(getWidth() * scale));
		final int bh = Math.max(1, Math.round(getHeight() * scale));
		final IBitmap bmp = mGraphics.createBitmap(bw, bh);
		final ICanvas canvas = mGraphics.createCanvas(bmp);
		renderHighResSpecific(canvas, new ResScaleHighRes(scale));
		mHighResBmp = bmp;
		mHighResScale = scale;
	}

	/** Draws the high-resolution bitmap of this scale when there is one, else the pinned content. */
	@Override
	protected void renderContent(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		if (isHighResReady(scale))
		{
			final IPaint p = canvas.getGraphics().createPaint();
			canvas.drawBitmap(mHighResBmp, 0, 0, p);
			return;
		}
		if (mPinnedBmp != null)
		{
			renderClipped(canvas, scale, contentCacheContentHashCode);
		}
	}

	/** Drops the high-resolution bitmap, so it is rendered again when needed. */
	public void clearHighRes()
	{
		mHighResBmp = null;
	}

	@Override
	public void destroy()
	{
		super.destroy();
		mPinnedBmp = null;
		mHighResBmp = null;
	}
}
