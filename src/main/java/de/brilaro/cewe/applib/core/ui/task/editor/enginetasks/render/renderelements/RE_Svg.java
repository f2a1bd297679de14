/*
 * Renders an SVG-backed object. The SVG is read from the project's data-source pool and the parsed
 * document is cached with the file path it came from. The document is recorded into an Android
 * Picture and drawn scaled to the element's size times the render scale, with the object's inner
 * matrix applied. renderPinned fills the pinned bitmap through that path, and renderClipped draws
 * the bitmap scaled to fit the surface. Render and prepare keys mix in the file path, so a new
 * file changes them. When swapping in for an element with a fixed aspect ratio, the swap rectangle
 * is shrunk to this object's ratio.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.wdg.android.AndroidCanvas;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

public class RE_Svg extends AbsRenderElementPinned<RSVG>
{
	private ImageController    mImageController;
	private CWProject<?>       mProject;


	/**
	 * mSvg and mLastFilePath act as a one-entry cache: the parsed document is reused while the
	 * object's file path stays the same.
	 */
	private   SVG       mSvg;
	/**
	 * Passed to render by renderHighResSpecific as the picture to reuse.
	 */
	private   Picture   mPicture;
	private   String    mLastFilePath;
	private   float[]   mAnimInnerMatrix;
	private   float[]   mAnimInnerMatrixPrevElem;

	/**
	 * Static, so it is shared by all instances; it is registered on each document parsed after it
	 * is set.
	 */
	public static SVGExternalFileResolver sInjectedResolver;

	public RE_Svg(IGraphics graphics, ImageCache prepImgCache, RSVG object, ImageController ic,
			ImageCache placeholderCache, CWProject<?> project)
	{
		// The superclass gets the ImageController's pool, while SVG loading in render reads
		// through mProject's pool.
		super(graphics, prepImgCache, object, placeholderCache, ic.getDSPool());
		mImageController = ic;
		mProject = project;
	}

	/**
	 * AndroidSVG pictures draw only on android.graphics.Canvas; a canvas that is not an
	 * AndroidCanvas makes this cast throw ClassCastException.
	 */
	private Canvas fixMeByRefactorAndroidSvgToWDGAPI(ICanvas canvas) {
		return ((AndroidCanvas)canvas).getDelegate();
	}


	private Picture render(ICanvas canvas, float scale, Picture picture) throws IOException, SVGParseException
	{

		final RSVG elem = getObject();
		// With no file nothing is drawn and null is returned.
		if(elem.getFile() == null)
		{
			return null;
		}

		// A path change discards the caller's picture so it is recorded again from the new
		// document.
		if (!elem.getFile().toString().equals(mLastFilePath))
		{
			picture = null;
		}

		if (picture == null)
		{
			SVG svg;
			if (mSvg != null && getObject().getFile().toString().equals(mLastFilePath))
			{
				svg = mSvg;
			}
			else
			{
				// Any Throwable from parsing becomes a DSErr inside the Result, and is then
				// rethrown below as an IOException.
				Result<SVG, DSErr> svgr = DS.read(mProject.getDSPool(), elem.getFile(), stream -> {
					try
					{
						// synchron
						return Result.ok(SVG.getFromInputStream(stream));
					}
					catch (Throwable t)
					{
						return Result.err(DSErr.auto(t));
					}
				});
				if(svgr.hasErr())
				{
					throw new IOException(svgr.getErr().asException());
				}

				svg = svgr.get();

				if(sInjectedResolver != null)
				{
					svg.registerExternalFileResolver(sInjectedResolver);
				}

				mSvg = svg;
			}

			picture = svg.renderToPicture();

		}

		// Maps document units to surface pixels. Example: element width 200, scale 1.5, document
		// width 100 gives scaleX 3.
		final float scaleX = getWidth() * scale / mSvg.getDocumentWidth();
		final float scaleY = getHeight() * scale / mSvg.getDocumentHeight();

		canvas.scale(scaleX, scaleY);

		float[] innerMatrixValues = new float[9];
		// The 9-value inner matrix is concatenated after the size scaling, so it acts in SVG
		// document units.
		getObject().getInnerMatrix(innerMatrixValues);
		IMatrix drawMatrix = canvas.getGraphics().createMatrix();
		// Set the initial values to the matrix
		drawMatrix.setValues(innerMatrixValues);
		canvas.concat(drawMatrix);

		picture.draw(fixMeByRefactorAndroidSvgToWDGAPI(canvas));
		// Recorded only after a successful draw; if anything above throws, the old path stays and
		// the next call parses again.
		mLastFilePath           = elem.getFile().toString();

		return picture;
	}

	@Override
	protected int getRenderKey()
	{
		final int prime = 37;
		int result = super.getRenderKey();
		if (!isEmpty())
		{
			// Empty elements skip the file term; otherwise a different path gives a different key.
			result = prime * result + getObject().getFile().toString().hashCode();
		}
		return result;
	}

	@Override
	protected Integer getPrepareKey(boolean pDraftMode, float pScale)
	{
		final int prime = 37;
		int result = prime * super.getPrepareKey(pDraftMode, pScale);
		if (!isEmpty())
		{
			result = prime * result + getObject().getFile().toString().hashCode();
		}
		// Mixes in the exact bits of the scale, so 1.0f and 1.5f give different keys.
		result = prime *result + Float.floatToIntBits(pScale);
		return result;
	}

	@Override
	protected void renderPinned(IBitmap pinnedBitmap, float scale) throws Exception
	{
		ICanvas renderCanvas = mGraphics.createCanvas(pinnedBitmap);
		final float pinnedScale = scale;
		// A null picture forces a fresh recording onto the new canvas over the pinned bitmap.
		render(renderCanvas, pinnedScale, (Picture) null);
	}

	@Override
	protected boolean shouldDoPrepareAsUpdate()
	{
		final String currentFileBeingPrepared = getObject().getFile().toString();

		// False before the first successful render, since mLastFilePath is still null then.
		final boolean shouldDoPrepareAsUpdate = mLastFilePath != null && mLastFilePath.equals(currentFileBeingPrepared);

		return shouldDoPrepareAsUpdate;
	}

	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScaleHighRes) throws Exception
	{
		render(canvas, resScaleHighRes.get(), mPicture);
	}

	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes)
	{
		final int pixelXRequired = (int) (getWidth() * resScaleHighRes.get());
		final int pixelYRequired = (int) (getHeight() * resScaleHighRes.get());

		final MaxResPinned maxResPinned = getMaxResPinned();
		final int pixelMaxRequired = maxResPinned.get();

		// Example: 300 by 200 at scale 4 needs 1200 by 800; with a pinned maximum of 1024, 1200 >
		// 1024, so high-res is needed.
		final boolean isNeeded = Math.max(pixelXRequired, pixelYRequired) > pixelMaxRequired;


		return isNeeded;
	}

	@Override
	public float getPreviewAspectRatio()
	{
		return getWidth() / getHeight();
	}

	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float surX, float surY, float scale)
	{}

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		// FIXME it'd be useful to have more details than just the combined scale value for what is rendered
		final float surfaceW = getWidth() * scale;
		final float surfaceH = getHeight() * scale;

		// Taking the smaller ratio fits the bitmap inside the surface and keeps its aspect.
		// Example: surface 400 by 200 and bitmap 800 by 800 give min(0.5, 0.25) = 0.25, so the
		// bitmap is drawn at 200 by 200.
		float scaleOfPinnedbmp = Math.min(surfaceW/ mPinnedBmp.getWidth(), surfaceH/ mPinnedBmp.getHeight());
		IPaint p = canvas.getGraphics().createPaint();

		canvas.save();
		try
		{
			// Scale Pinnedbmp
			canvas.scale(scaleOfPinnedbmp, scaleOfPinnedbmp);

			canvas.drawBitmap(mPinnedBmp, 0, 0, p);

		}
		finally
		{
			// Restoring in finally removes the scale even when drawBitmap throws.
			canvas.restore();
		}
	}

	@Override
	public boolean isRenderBufferTransparent()
	{
		return true;
	}

	@Override
	protected void onSetSwapRenderElement(ISwapElement prevElem)
	{
		super.onSetSwapRenderElement(prevElem);
		final ISwapElement prevObj = prevElem;

		// Throws ClassCastException if the object is not a PPMRSVG.
		final PPMRSVG rsvg = (PPMRSVG) getObject();
		if (rsvg.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
		{
			// Builds the previous element's swap rectangle in absolute coordinates from its left,
			// top, width and height.
			final RectF absPos = new RectF(prevObj.getSwapLeft(), prevObj.getSwapTop(), prevObj.getSwapLeft() + prevObj.getSwapWidth(), prevObj.getSwapTop() + prevObj.getSwapHeight());

			// Only the rectangle is shrunk to this object's width-to-height ratio; alpha,
			// rotation, holder, placeholder flag and inner matrix still come from the previous
			// element. Without the fixed-ratio flag, the swap element set by super is kept.
			AreaHelper.shrinkToRatio(absPos, getObject().getWidth() / getObject().getHeight());
			mSwapRenderElement = new ISwapElement()
			{

				@Override
				public float getSwapAlpha()
				{
					return prevObj.getSwapAlpha();
				}

				@Override
				public float getSwapLeft()
				{
					return absPos.left;
				}

				@Override
				public float getSwapTop()
				{
					return absPos.top;
				}

				@Override
				public float getSwapWidth()
				{
					return absPos.width();
				}

				@Override
				public float getSwapHeight()
				{
					return absPos.height();
				}

				@Override
				public float getSwapRotation()
				{
					return prevObj.getSwapRotation();
				}

				@Override
				public Object getSwapHolder()
				{
					return prevObj.getSwapHolder();
				}

				@Override
				public boolean isSwapPlaceholderEnabled()
				{
					return prevObj.isSwapPlaceholderEnabled();
				}

				@Override
				public float[] getInnerMatrix()
				{
					return prevObj.getInnerMatrix();
				}


			};
		}
	}

	@Override
	protected boolean isBufferingNeeded()
	{
		return false;
	}
}
