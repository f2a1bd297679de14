package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.cewe.wdyppm.v1.Area;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;

/**
 * A hand drawing of the editor: the strokes of the drawing file, placed by the drawing matrix.
 * A drawing belongs to the area it was drawn on (its lead area), which it is kept with.
 */
public class RE_Drawing extends AbsRenderElementPinned<RDrawing>
{
	private final Area mLeadArea;
	private final PRE_Cewe mEngine;
	private Drawing mDrawing;
	private String mDrawingFile;

	public RE_Drawing(IGraphics graphics, ImageCache renderCache, RDrawing object, DataSourcePool pool, Area leadArea,
			ImageCache prepareCache, PRE_Cewe engine)
	{
		super(graphics, prepareCache, object, renderCache, pool);
		mLeadArea = leadArea;
		mEngine = engine;
	}

	/** The area the drawing was drawn on, null when it stands alone. */
	public Area getLeadArea()
	{
		return mLeadArea;
	}

	@Override
	protected int getRenderKey()
	{
		int result = super.getRenderKey();
		if (!isEmpty())
		{
			result = 37 * result + getObject().getFile().toString().hashCode();
			float[] m = new float[9];
			getObject().getDrawingMatrix(m);
			for (float v : m)
			{
				result = 37 * result + Float.floatToIntBits(v);
			}
		}
		return result;
	}

	@Override
	protected Integer getPrepareKey(boolean pDraftMode, float pScale)
	{
		return 37 * super.getPrepareKey(pDraftMode, pScale) + Float.floatToIntBits(pScale);
	}

	private Drawing load() throws Exception
	{
		final String file = getObject().getFile().toString();
		if (mDrawing == null || !file.equals(mDrawingFile))
		{
			final Drawing d = new Drawing();
			Result<?, ?> r = DS.read(mDSPool, getObject().getFile(), in -> {
				try
				{
					d.readFromStream(in);
				}
				catch (Exception e)
				{
					throw new java.io.IOException(e);
				}
				return Result.none();
			});
			if (r.hasErr())
			{
				throw new java.io.IOException("drawing " + file + " not readable: " + r.getErr());
			}
			mDrawing = d;
			mDrawingFile = file;
		}
		return mDrawing;
	}

	private void draw(ICanvas canvas, float scale) throws Exception
	{
		final Drawing d = load();
		final float[] values = new float[9];
		getObject().getDrawingMatrix(values);
		final IMatrix m = mGraphics.createMatrix();
		m.setValues(values);
		canvas.save();
		try
		{
			canvas.scale(scale, scale);
			canvas.concat(m);
			d.draw(canvas);
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	protected void renderPinned(IBitmap pinnedBitmap, float scale) throws Exception
	{
		draw(mGraphics.createCanvas(pinnedBitmap), scale);
	}

	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScaleHighRes) throws Exception
	{
		draw(canvas, resScaleHighRes.get());
	}

	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes)
	{
		return Math.max(getWidth(), getHeight()) * resScaleHighRes.get() > getMaxResPinned().get();
	}

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		final IPaint p = canvas.getGraphics().createPaint();
		p.setFilterBitmap(true);
		canvas.save();
		try
		{
			canvas.scale(getWidth() * scale / mPinnedBmp.getWidth(), getHeight() * scale / mPinnedBmp.getHeight());
			canvas.drawBitmap(mPinnedBmp, 0, 0, p);
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float surX, float surY, float scale)
	{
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
		return true;
	}
}
