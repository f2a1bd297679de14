package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.graphics.Rect;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The photo book's edit engine: besides the selection it shows, on the last double page, the
 * buttons that add and remove pages (disabled ones greyed), lit while pressed.
 */
public class PEE_CewePhotobook extends PEE_Cewe implements PTE_CewePhotobook.PageButtons
{
	/** Side of a page button, in view pixels. */
	static final int BUTTON_SIZE = 96;

	private final IPaint mPaintButton;
	private final IPaint mPaintSign;
	private GroupId mLastPageGrpId;
	private boolean mBtnAddEnabled;
	private boolean mBtnRemEnabled;
	private PTE_CewePhotobook.ToolModePhotobook mToolMode = PTE_CewePhotobook.ToolModePhotobook.NONE;

	public PEE_CewePhotobook(UIController<?> controller, ImageController imageController, int maxTexturePixels,
			float grpDistRatio, AreaHelper areaHelper, BookEditor bookEditor, SnapController snapController,
			ImagePreviewsCallbacks imagePreviewsCallbacks, ArtworkDrawerPhotobook artworkDrawer)
	{
		super(controller.getGraphicsForEngines(), areaHelper, snapController, imagePreviewsCallbacks);
		mPaintButton = mGraphics.createPaint();
		mPaintButton.setStyle(IPaint.Style.FILL);
		mPaintSign = mGraphics.createPaint();
		mPaintSign.setColor(0xFFFFFFFF);
		mPaintSign.setStyle(IPaint.Style.STROKE);
	}

	public void setLastPageGrpId(GroupId lastPageGrpId)
	{
		mLastPageGrpId = lastPageGrpId;
	}

	public void setBtnAddEnabled(boolean enabled)
	{
		mBtnAddEnabled = enabled;
	}

	public void setBtnRemEnabled(boolean enabled)
	{
		mBtnRemEnabled = enabled;
	}

	@Override
	public boolean isPageButtonsVisible()
	{
		return mPrjGroupId != null && mPrjGroupId == mLastPageGrpId;
	}

	/** The button's rectangle in page units: in the bottom right corner of the right page. */
	private RectF buttonRect(int index)
	{
		RectF cut = getFullRectCut();
		float b = BUTTON_SIZE / mViewMatrixS, m = 8 / mViewMatrixS;
		float right = cut.right - m - index * (b + m);
		return new RectF(right - b, cut.bottom - m - b, right, cut.bottom - m);
	}

	/** The rectangle in the units the touch engine tests: page units times the view scale. */
	private Rect hitRect(int index)
	{
		RectF r = buttonRect(index);
		return new Rect(Math.round(r.left * mViewMatrixS), Math.round(r.top * mViewMatrixS),
				Math.round(r.right * mViewMatrixS), Math.round(r.bottom * mViewMatrixS));
	}

	@Override
	public Rect getViewHitRectBtnAddPages()
	{
		return hitRect(1);
	}

	@Override
	public Rect getViewHitRectBtnRemPages()
	{
		return hitRect(0);
	}

	@Override
	public boolean isButtonRemoveEnabled()
	{
		return mBtnRemEnabled;
	}

	@Override
	public boolean isButtonAddEnabled()
	{
		return mBtnAddEnabled;
	}

	@Override
	public void setToolMode(PTE_CewePhotobook.ToolModePhotobook toolMode)
	{
		mToolMode = toolMode;
	}

	@Override
	public void drawOverlay(ICanvas canvas, String selectedAreaId)
	{
		super.drawOverlay(canvas, selectedAreaId);
		if (!isPageButtonsVisible())
		{
			return;
		}
		drawButton(canvas, buttonRect(1), mBtnAddEnabled, mToolMode == PTE_CewePhotobook.ToolModePhotobook.ADD_PAGES, true);
		drawButton(canvas, buttonRect(0), mBtnRemEnabled, mToolMode == PTE_CewePhotobook.ToolModePhotobook.REM_PAGES, false);
	}

	private void drawButton(ICanvas canvas, RectF r, boolean enabled, boolean pressed, boolean plus)
	{
		mPaintButton.setColor(!enabled ? 0x80757575 : pressed ? 0xFF0D47A1 : 0xFF1E88E5);
		canvas.drawRect(r, mPaintButton);
		mPaintSign.setStrokeWidth(r.width() / 10f);
		float cx = r.centerX(), cy = r.centerY(), h = r.width() / 4f;
		canvas.drawLine(cx - h, cy, cx + h, cy, mPaintSign);
		if (plus)
		{
			canvas.drawLine(cx, cy - h, cx, cy + h, mPaintSign);
		}
	}
}
