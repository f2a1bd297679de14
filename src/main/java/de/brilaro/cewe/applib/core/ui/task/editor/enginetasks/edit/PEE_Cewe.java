package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

/**
 * The editor's edit engine: draws what editing shows over the page (the frame of the selected
 * area) and rearranges a group's areas when its page size changes.
 */
public class PEE_Cewe extends AbsEngineTask
{
	protected final AreaHelper mAreaHelper;
	protected final SnapController mSnapController;
	protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
	private final IPaint mPaintSelection;

	public PEE_Cewe(IGraphics graphics, AreaHelper areaHelper, SnapController snapController,
			ImagePreviewsCallbacks imagePreviewsCallbacks)
	{
		super(graphics);
		mAreaHelper = areaHelper;
		mSnapController = snapController;
		mImagePreviewsCallbacks = imagePreviewsCallbacks;
		mPaintSelection = graphics.createPaint();
		mPaintSelection.setColor(0xFF1E88E5);
		mPaintSelection.setStyle(IPaint.Style.STROKE);
		mPaintSelection.setAntiAlias(true);
	}

	/**
	 * Draws the overlay on a canvas in page units (the view matrix applied): the selected area's
	 * frame.
	 */
	public void drawOverlay(ICanvas canvas, String selectedAreaId)
	{
		if (selectedAreaId == null || mProject == null || !getData().hasArea(selectedAreaId))
		{
			return;
		}
		RectF r = new RectF();
		Area a = getData().getArea(selectedAreaId);
		a.get(r);
		mPaintSelection.setStrokeWidth(3f / mViewMatrixS);
		canvas.save();
		try
		{
			canvas.rotate(a.getRotation(), r.centerX(), r.centerY());
			canvas.drawRect(r, mPaintSelection);
		}
		finally
		{
			canvas.restore();
		}
	}

	/**
	 * Rearranges the group's areas for a page of the given size when the page's cut has another
	 * size (or always with force).
	 */
	public void resizeContentIfNeeded(float grpWidth, float grpHeight, boolean force, Group g)
	{
		RectF cut = getFullRectCut(g.getId());
		if (force || cut.width() != grpWidth || cut.height() != grpHeight)
		{
			computeAreaPositions(grpWidth, grpHeight, g);
		}
	}

	/**
	 * Scales the places and sizes of the group's areas from its cut's size to the given size,
	 * about the cut's top left.
	 */
	public void computeAreaPositions(float grpWidth, float grpHeight, Group g)
	{
		RectF cut = getFullRectCut(g.getId());
		if (cut.width() <= 0 || cut.height() <= 0)
		{
			return;
		}
		float sx = grpWidth / cut.width(), sy = grpHeight / cut.height();
		RectF r = new RectF();
		for (Area a : g.getSortedAreas())
		{
			a.get(r);
			a.set(new RectF(cut.left + (r.left - cut.left) * sx, cut.top + (r.top - cut.top) * sy,
					cut.left + (r.right - cut.left) * sx, cut.top + (r.bottom - cut.top) * sy));
		}
	}

	/** Crops the photos of the group anew to fill their areas (after the areas changed). */
	public void saveMatrices(Group g)
	{
		for (Area a : g.getSortedAreas())
		{
			AreaImage img = a.getAbstraction(AreaImage.class);
			if (img != null && mImagePreviewsCallbacks != null)
			{
				UtilWDYPPM.resetMatrixSafely(img, mImagePreviewsCallbacks);
			}
		}
	}
}
