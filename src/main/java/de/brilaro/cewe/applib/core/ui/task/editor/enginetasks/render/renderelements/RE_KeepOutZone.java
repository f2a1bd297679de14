/*
 * Draws a rectangular zone at the area's position. When visible, the zone gets a light fill,
 * diagonal stripes at a fixed density-independent spacing, and an outline; when hidden, it is only
 * filled white. Most other render-element hooks (preparation, buffering, animation, error state,
 * high-res) are empty or return fixed values, so the element is drawn directly on every render
 * call. State that changes after construction is limited to visibility, render order and the
 * destroyed flag.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;

import std.concurrent.TransferableLock;

public class RE_KeepOutZone implements IRenderElement
{

	/**
	 * Stays 0 until setRenderOrder is called.
	 */
	private int mRenderOrder = 0;

	/**
	 * Handed out by getPreparationMetaLock.
	 */
	protected      std.concurrent.TransferableLock mPrepMLock = new std.concurrent.TransferableLock();

	protected IGraphics         mGraphics;
	private   de.brilaro.cewe.wdyppm.v1.Area  mArea;
	private   IPaint            mPaintBG;
	private   IPaint            mPaintStripes;
	/**
	 * Distance between stripe starts, in sub-pixels; render divides it by the scale.
	 */
	private   float             mStipesMargin;
	/**
	 * Stripe stroke width; render divides it by the scale just like the spacing.
	 */
	private   float             mStrokeWidth;
	private   IPaint            mPaintRect;
	/**
	 * Defaults to false, so until setVisible(true) render paints only a white rectangle.
	 */
	private   boolean           mVisible;
	private   boolean           mIsDestroyed;

	public RE_KeepOutZone(IGraphics graphics, de.brilaro.cewe.wdyppm.v1.Area pArea)
	{
		mGraphics = graphics;
		mArea = pArea;

		mPaintBG = mGraphics.createPaint();
		mPaintBG.setColor(0xFFFFFFEB);

		mPaintStripes = mGraphics.createPaint();
		mPaintStripes.setColor(0xFFE2E2E2);

		// Converted once here; render divides by scale on each call instead of converting again.
		mStipesMargin     = UIProperties.dipToSubPix(14);
		mStrokeWidth      = UIProperties.dipToSubPix(2);

		mPaintRect = mGraphics.createPaint();
		mPaintRect.setColor(0xFFE2E2E2);
		mPaintRect.setStyle(IPaint.Style.STROKE);
		// The outline width is set once and, unlike the stripe width, is not divided by scale.
		mPaintRect.setStrokeWidth(UIProperties.dipToSubPix(3));
	}

	@Override
	public String getId()
	{
		return mArea.getId();
	}

	@Override
	public void updateEntangledAreas()
	{

	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public void invalidateBuffer(float scale) throws Exception
	{

	}

	@Override
	public boolean isBufferInvalidateNeeded()
	{
		return false;
	}

	@Override
	public boolean isPrepareNeeded(float scale)
	{
		return false;
	}

	@Override
	public void setProjectOrientation(UtilWDYPPM.Orientation o)
	{

	}

	@Override
	public void setDrawingOnTop(DrawOnTopMode mode)
	{

	}

	@Override
	public boolean isPreparing()
	{
		return false;
	}

	@Override
	public void prepare(float pScale, boolean pForceNow) throws IOException
	{

	}

	@Override
	public void renderPreview(ICanvas canvas, float scale, float alpha, boolean hideDecobackMisc)
	{

	}

	@Override
	public boolean render(ICanvas canvas, float scale, RenderMode renderMode) throws Exception
	{
		canvas.save();

		// After save and translate, all drawing uses coordinates relative to the area's top-left
		// corner; restore at the end undoes the translation.
		canvas.translate(mArea.getLeft(), mArea.getTop());

		if(mVisible)
		{
			// The colour is reset on each call because the hidden branch paints this same paint
			// object white.
			mPaintBG.setColor(0xFFFFFFEB);
			canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(), mPaintBG);

			// Width and spacing are divided by scale, so at scale 2 a 14-unit margin becomes 7
			// area units.
			mPaintStripes.setStrokeWidth(mStrokeWidth / scale);

			float stepValue = mStipesMargin / scale;

			float width = mArea.getWidth();
			float height = mArea.getHeight();

			///x axis
			for(float x=0; x < width; x +=stepValue)
			{
				// Each stripe is a 45-degree line going down-right from (x, 0), cut short by
				// whichever of the height or the remaining width runs out first. Example: width
				// 100, height 40, x 80 gives value min(40, 20) = 20, so the line ends at (100, 20)
				// on the right edge.
				float value = Math.min(height, width - x);
				canvas.drawLine(x, 0, x + value, value, mPaintStripes);
			}

			///y axis
			for(float y=0; y < height; y +=stepValue)
			{
				// These stripes start on the left edge and fill the lower-left triangle; y = 0
				// repeats the x = 0 stripe. Example: width 30, height 100, y 50 gives value 30, so
				// the line ends at (30, 80).
				float value = Math.min(width, height - y);
				canvas.drawLine(0, y, value, y + value, mPaintStripes);
			}

			// The outline is drawn last so it sits over the stripe ends.
			canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(), mPaintRect);
		}
		else
		{
			mPaintBG.setColor(0xFFFFFFFF);
			canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(), mPaintBG);
		}

		canvas.restore();
		return false;
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op op)
	{

	}

	@Override
	public void disableContentRemAnim()
	{

	}

	@Override
	public void disableContentSetAnim()
	{

	}

	@Override
	public boolean cancelPreparation()
	{
		return false;
	}

	@Override
	public void resetAnimations()
	{

	}

	@Override
	public void setAnimationsEnabled(boolean pVal)
	{

	}

	@Override
	public void enableCreateAnim()
	{

	}

	@Override
	public void enableDestroyAnim()
	{

	}

	@Override
	public void destroy()
	{
		// Only sets the flag; both destroyed queries report it, with no separate destroying phase.
		mIsDestroyed = true;
	}

	@Override
	public boolean isDestroyingOrDestroyed()
	{
		return mIsDestroyed;
	}

	@Override
	public boolean isDestroyed()
	{
		return mIsDestroyed;
	}

	@Override
	public void setRenderOrder(int pRenderOrder)
	{
		mRenderOrder = pRenderOrder;
	}

	@Override
	public int getRenderOrder()
	{
		return mRenderOrder;
	}

	@Override
	public TransferableLock getPreparationMetaLock()
	{
		return mPrepMLock;
	}

	@Override
	public float getPreviewAspectRatio()
	{
		// This element has no preview aspect ratio; callers asking for one get
		// IllegalStateException.
		throw new IllegalStateException();
	}

	@Override
	public void setVisible(boolean pVisible)
	{
		// Read on the next render to choose between the striped fill and the plain white fill.
		mVisible = pVisible;
	}

	@Override
	public void setSwapRenderElement(ISwapElement pSwapRenderElement)
	{

	}

	@Override
	public void clearSwapRenderElement()
	{

	}

	@Override
	public void setToError()
	{

	}

	@Override
	public void setToWarning()
	{

	}

	@Override
	public void resetErrorAndWarning()
	{

	}

	@Override
	public boolean isError()
	{
		return false;
	}

	@Override
	public boolean isWarning()
	{
		return false;
	}

	@Override
	public Throwable getError()
	{
		return null;
	}

	@Override
	public boolean tryLockPreparation()
	{
		// Reports success without acquiring anything, matching the empty lock and unlock methods.
		return true;
	}

	@Override
	public void lockPreparation()
	{

	}

	@Override
	public void unlockPreparation()
	{

	}

	@Override
	public void lockPreparationInterruptibly() throws InterruptedException
	{

	}

	@Override
	public boolean isHighResNeeded(float scale)
	{
		return false;
	}

	@Override
	public boolean isHighResReady(float scale)
	{
		// Together with isHighResNeeded returning false, this means no high-res pass is ever
		// requested.
		return true;
	}

	@Override
	public void renderHighRes(float scale) throws Exception
	{

	}

	@Override
	public boolean isRenderBufferTransparent()
	{
		return false;
	}



	@Override
	public void setForceHighRes(boolean val)
	{

	}

	@Override
	public void setForceDrawLoadingPlaceholder(boolean val)
	{

	}

	@Override
	public boolean isForceDrawLoadingPlaceholder()
	{
		return false;
	}

	@Override
	public void setForceDrawEmptyPlaceholder(boolean val)
	{

	}
	
	@Override
	public void setDrawEmptyBorders(boolean drawEmptyBorders)
	{

	}

	@Override
	public void setDrawEmptyPlaceholders(boolean drawEmptyPlaceholders)
	{

	}

	@Override
	public void setBorderSettingsPreview(BorderSettings customBorderSettingsPreview)
	{

	}
}
