package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.view.MotionEvent;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's touch engine: a tap selects the topmost area under the finger (or clears the
 * selection), one finger moves the selected area (snapping to the page's edges), two fingers
 * scale it about its centre; a photo's crop follows its area. Touches on controls the product's
 * engine draws (see {@link #containsToolViewCustom}) go to those controls instead.
 */
public class PTE_Cewe extends AbsEngineTask
{
	/** Told when a control of the engine is clicked. */
	public interface ListenerOnClick
	{
		void onClick(String areaId);
	}

	/** Told about the user's changes to the page. */
	public interface ListenerTouch
	{
		/** An area was selected; null when the selection was cleared. */
		void onAreaSelected(String areaId);

		/** An area was moved or scaled; the gesture has ended. */
		void onAreaChanged(String areaId, HistoryAction action);

		/** The page must be drawn again (e.g. while an area moves). */
		void onInvalidate();
	}

	/** Sets the view matrix (scale and translation), the place the page is shown at. */
	public class GDViewMatrix
	{
		public boolean setScaleTranslate(float sx, float sy, float tx, float ty, boolean animate, Runnable onFinished)
		{
			setViewMatrix(sx, tx, ty);
			if (onFinished != null)
			{
				onFinished.run();
			}
			return true;
		}
	}

	/** Least distance of a tap's move to count as a drag, in pixels. */
	static final float TOUCH_SLOP = 12;

	protected final Context mContext;
	protected final AreaHelper mAreaHelper;
	protected final SnapController mSnapController;
	protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
	protected final GDViewMatrix mGDviewMatrix = new GDViewMatrix();
	private final int mPadding;

	private ListenerTouch mListener;
	private String mSelected;
	private ToolMode mToolMode = ToolMode.NONE;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragged;
	private float mStartDist;
	private final RectF mStartRect = new RectF();

	public PTE_Cewe(Context context, IGraphics graphics, int pixelRatioMenuBarHeightForImagePreviews, float screenScale,
			AreaHelper areaHelper, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks)
	{
		super(graphics);
		mContext = context;
		mAreaHelper = areaHelper;
		mSnapController = snapController;
		mImagePreviewsCallbacks = imagePreviewsCallbacks;
		mPadding = Math.round(16 * context.getResources().getDisplayMetrics().density);
	}

	public void setListener(ListenerTouch listener)
	{
		mListener = listener;
	}

	public String getSelectedArea()
	{
		return mSelected;
	}

	public void setSelectedArea(String areaId)
	{
		mSelected = areaId;
	}

	@Override
	public Group getGroup()
	{
		return mProject == null || mPrjGroupId == null ? null : super.getGroup();
	}

	public int getPaddingLeft()
	{
		return mPadding;
	}

	public int getPaddingTop()
	{
		return mPadding;
	}

	public int getPaddingRight()
	{
		return mPadding;
	}

	public int getPaddingBottom()
	{
		return mPadding;
	}

	/** The scale that fits a page of the given size into the view (less the paddings). */
	protected float computeFillScale(float prjWidth, float prjHeight, int width, int height, boolean fill)
	{
		return Math.min((width - getPaddingLeft() - getPaddingRight()) / prjWidth,
				(height - getPaddingTop() - getPaddingBottom()) / prjHeight);
	}

	protected float getPrjLeftToResetViewMatrix(float prjWidth)
	{
		return getFullRectCut().left;
	}

	protected float getPrjTopToResetViewMatrix(float prjHeight)
	{
		return getFullRectCut().top;
	}

	protected float getPrjHeightToResetViewMatrix()
	{
		return getFullRectCut().height();
	}

	/**
	 * Fits the shown group into the view and centres it.
	 */
	protected boolean setMinMaxZoomAndCenterView(float prjWidth, float prjHeight, int width, int height, boolean animate,
			Runnable onFinished, boolean switchPageAllowed)
	{
		float s = computeFillScale(prjWidth, prjHeight, width, height, false);
		float tx = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f
				- (getPrjLeftToResetViewMatrix(prjWidth) + prjWidth / 2f) * s;
		float ty = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f
				- (getPrjTopToResetViewMatrix(prjHeight) + prjHeight / 2f) * s;
		return mGDviewMatrix.setScaleTranslate(s, s, tx, ty, animate, onFinished);
	}

	/** Whether a control of the product's engine lies at the point (page units). */
	protected boolean containsToolViewCustom(float downX, float downY)
	{
		return false;
	}

	/** Whether the finger is still on the control hit at touch-down. */
	protected boolean onTouchMoveViewToolCustom(float moveX, float moveY)
	{
		return true;
	}

	protected void onTouchUpViewToolCustom(float upX, float upY)
	{
	}

	protected void onToolModeChanged(ToolMode toolMode)
	{
		mToolMode = toolMode;
	}

	/**
	 * Adjusts the move delta (page units) of the area, whose rectangle moved by it is given, so
	 * it snaps to the page's cut and safe edges; true when it snapped.
	 */
	protected boolean borderSnap_move(float[] deltaPrj_out_adjusted, RectF moveRectPrjWithMove, Area area)
	{
		Group g = getGroup();
		if (mSnapController == null || g == null)
		{
			return false;
		}
		List<RectF> targets = new ArrayList<>();
		for (Plane p : g.getPlanes())
		{
			targets.add(p.getInset().asRectF());
		}
		return mSnapController.snap(deltaPrj_out_adjusted, moveRectPrjWithMove, targets);
	}

	/** The topmost area of the shown group at the point (page units), null when none. */
	public Area findArea(float x, float y)
	{
		Group g = getGroup();
		if (g == null)
		{
			return null;
		}
		List<Area> areas = g.getSortedAreas();
		for (int i = areas.size() - 1; i >= 0; i--)
		{
			Area a = areas.get(i);
			if (a.getMarkerHelper().isEditorHint() || a.getType() == de.brilaro.cewe.wdyppm.v1.AreaType.ProductionBackground)
			{
				continue;
			}
			RectF r = new RectF();
			a.get(r);
			if (r.contains(x, y))
			{
				return a;
			}
		}
		return null;
	}

	private Area selectedArea()
	{
		return mSelected == null || getGroup() == null ? null : getData().getArea(mSelected);
	}

	private boolean has(Area a, Markers.AreaRestrictionFlag f)
	{
		return a.getMarkerHelper().getRestrictions().has(f);
	}

	public boolean onTouchEvent(MotionEvent e)
	{
		final float x = convertWindowXToViewX(e.getX()), y = convertWindowYToViewY(e.getY());
		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = e.getX();
				mDownY = mLastY = e.getY();
				mDragged = false;
				if (containsToolViewCustom(x, y))
				{
					onToolModeChanged(ToolMode.VIEW_CUSTOM);
					return true;
				}
				Area hit = findArea(x, y);
				mSelected = hit == null ? null : hit.getId();
				onToolModeChanged(hit == null ? ToolMode.NONE : ToolMode.MOVE);
				if (mListener != null)
				{
					mListener.onAreaSelected(mSelected);
				}
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				Area a = selectedArea();
				if (a != null && e.getPointerCount() >= 2 && !has(a, Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT))
				{
					mStartDist = distance(e);
					a.get(mStartRect);
					onToolModeChanged(ToolMode.SCALE);
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (mToolMode == ToolMode.VIEW_CUSTOM)
				{
					return onTouchMoveViewToolCustom(x, y);
				}
				if (Math.hypot(e.getX() - mDownX, e.getY() - mDownY) > TOUCH_SLOP)
				{
					mDragged = true;
				}
				if (mToolMode == ToolMode.MOVE && mDragged)
				{
					moveSelected((e.getX() - mLastX) / mViewMatrixS, (e.getY() - mLastY) / mViewMatrixS);
				}
				else if (mToolMode == ToolMode.SCALE && e.getPointerCount() >= 2 && mStartDist > 0)
				{
					scaleSelected(distance(e) / mStartDist);
				}
				mLastX = e.getX();
				mLastY = e.getY();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				ToolMode mode = mToolMode;
				onToolModeChanged(ToolMode.NONE);
				if (mode == ToolMode.VIEW_CUSTOM)
				{
					onTouchUpViewToolCustom(x, y);
				}
				else if (mListener != null && mSelected != null && (mode == ToolMode.SCALE || (mode == ToolMode.MOVE && mDragged)))
				{
					mListener.onAreaChanged(mSelected, mode == ToolMode.SCALE ? HistoryAction.SCALE : HistoryAction.MOVE);
				}
				return true;
			default:
				return false;
		}
	}

	private static float distance(MotionEvent e)
	{
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	/**
	 * Moves the selected area by the delta (page units), snapped to the page's edges, unless its
	 * place is fixed.
	 */
	public void moveSelected(float dx, float dy)
	{
		Area a = selectedArea();
		if (a == null || has(a, Markers.AreaRestrictionFlag.FIXED_TOP_LEFT))
		{
			return;
		}
		float[] delta = {dx, dy};
		RectF r = new RectF();
		a.get(r);
		r.offset(dx, dy);
		borderSnap_move(delta, r, a);
		a.move(delta[0], delta[1]);
		if (mListener != null)
		{
			mListener.onInvalidate();
		}
	}

	/**
	 * Scales the selected area about its centre by the factor (relative to its size when the
	 * gesture began); a photo is cropped anew to fill it.
	 */
	public void scaleSelected(float factor)
	{
		Area a = selectedArea();
		if (a == null)
		{
			return;
		}
		float w = Math.max(10, mStartRect.width() * factor), h = Math.max(10, mStartRect.height() * factor);
		float cx = mStartRect.centerX(), cy = mStartRect.centerY();
		a.set(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2));
		AreaImage img = a.getAbstraction(AreaImage.class);
		if (img != null && mImagePreviewsCallbacks != null)
		{
			UtilWDYPPM.resetMatrixSafely(img, mImagePreviewsCallbacks);
		}
		if (mListener != null)
		{
			mListener.onInvalidate();
		}
	}
}
