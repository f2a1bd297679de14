package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Runs the editor's engines for one project: the render engine draws the shown group (page or
 * spread) fitted into the editor's view, the edit engine draws the selection and the product's
 * controls over it, and the touch engine turns the user's gestures into changes of the page.
 * Each change is kept in the project's undo history; undo and redo put an earlier or later version
 * back. The groups are shown one at a time, in the product's order; the one shown is kept as the
 * document's active group, so the editor opens there again.
 */
public abstract class AbsPrjEngineCtrl<Doc extends ProjectDocument> implements ImagePreviewsCallbacks
{
	/** Told when the shown group or the selection changes, or the page was changed. */
	public interface Listener
	{
		void onGroupChanged(GroupId groupId);

		void onSelectionChanged(String areaId);

		void onChanged(HistoryAction action);
	}

	protected final UIController<?> mController;
	protected final IGraphics mGraphics;
	protected final AreaHelper mAreaHelper;
	protected final ImagePreviews mImagePreviews;
	protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
	private final CWProject<Doc> mProject;
	private final ImageController mImageController;
	private final ViewPrjEngine mView;

	private PRE_Cewe mRenderEngine;
	private PEE_Cewe mEditEngine;
	private PTE_Cewe mTouchEngine;
	private IProductPreviewEngine mPreviewEngine;
	private List<GroupId> mGroupIdsOrdered;
	private GroupId mCurrentGrpId;
	private Listener mListener;
	private volatile boolean mPageDirty = true;
	private IBitmap mPageBitmap;

	public AbsPrjEngineCtrl(UIController<?> controller, IGraphics graphics, CWProject<Doc> project,
			ImageController imageController, Object modelEditor)
	{
		mController = controller;
		mGraphics = graphics;
		mProject = project;
		mImageController = imageController;
		mAreaHelper = AreaHelper.CreateWithProject(project);
		mImagePreviews = null;
		mImagePreviewsCallbacks = this;
		mView = new ViewPrjEngine(controller.getContext());
	}

	/**
	 * Creates the engines and shows the first group; subclasses call it once their own fields are
	 * set, since the engines are made by their factory methods.
	 */
	protected void initEngines()
	{
		// the group edited last is shown again; the product's first one when none was kept
		List<GroupId> ids = getGroupIdsOrdered();
		GroupId active = getData().getEditorSettings().getActiveGroup();
		if (active == null || !ids.contains(active))
		{
			active = ids.isEmpty() ? null : ids.get(0);
			getData().getEditorSettings().setActiveGroup(active);
		}
		SnapController snap = new SnapController(20);
		mRenderEngine = createProjectRenderEngine(mController, mImageController);
		mRenderEngine.setProject(mProject);
		mRenderEngine.setEmptyPlaceholdersEnabled(true);
		mEditEngine = createProjectEditEngine(mController, mImageController, 2048, 0.4f, snap);
		mEditEngine.setProject(mProject);
		mTouchEngine = createProjectTouchEngine(mController.getContext(), mImageController, 2048, 0.4f, snap);
		mTouchEngine.setProject(mProject);
		mTouchEngine.setListener(new PTE_Cewe.ListenerTouch()
		{
			@Override
			public void onAreaSelected(String areaId)
			{
				mView.postInvalidate();
				if (mListener != null)
				{
					mListener.onSelectionChanged(areaId);
				}
			}

			@Override
			public void onAreaChanged(String areaId, HistoryAction action)
			{
				dispatchUndoSnapshot(action);
			}

			@Override
			public void onInvalidate()
			{
				mView.postInvalidate();
			}
		});
		mPreviewEngine = createProductPreviewEngine(mController, createProjectRenderEngine(mController, mImageController), mProject);
		setupDesignStyles();
		pushHistory(HistoryAction.LOAD);
		gotoPrjGrpId(active);
	}

	protected abstract IArtworkDrawer createArtworkDrawer(float grpDistRatio);

	protected abstract PEE_Cewe createProjectEditEngine(UIController c, ImageController cpc, int maxTexturePixels,
			float grpDistRatio, SnapController snapController);

	protected abstract PTE_Cewe createProjectTouchEngine(Context c, ImageController cpc, int maxTexturePixels,
			float grpDistRatio, SnapController snapController);

	protected abstract IProductPreviewEngine createProductPreviewEngine(UIController c, PRE_Cewe rdEngine,
			CWProject<Doc> project);

	public abstract PRE_Cewe createProjectRenderEngine(UIController c, ImageController cpc);

	/** The product's groups in the order they are shown. */
	protected abstract List<Group> getGroupsOrdered();

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	/** The view showing the engines; it takes the touches. */
	public View getView()
	{
		return mView;
	}

	public UIController<?> getController()
	{
		return mController;
	}

	public CWProject<Doc> getProject()
	{
		return mProject;
	}

	public Doc getData()
	{
		return mProject.getModel().get();
	}

	public IProductPreviewEngine getProductPreviewEngine()
	{
		return mPreviewEngine;
	}

	public PTE_Cewe getTouchEngine()
	{
		return mTouchEngine;
	}

	public UtilWDYPPM.Orientation getProjectOrientation()
	{
		return mRenderEngine == null ? UtilWDYPPM.Orientation.DEFAULT : mRenderEngine.getProjectOrientation();
	}

	public GroupId getCurrentPrjGrpId()
	{
		return mCurrentGrpId;
	}

	public List<GroupId> getGroupIdsOrdered()
	{
		if (mGroupIdsOrdered == null)
		{
			List<GroupId> ids = new ArrayList<>();
			for (Group g : getGroupsOrdered())
			{
				ids.add(g.getId());
			}
			mGroupIdsOrdered = ids;
		}
		return mGroupIdsOrdered;
	}

	/** Forgets the group order, so it is read anew (after pages were added, moved or removed). */
	protected void clearGroupIdsOrdered()
	{
		mGroupIdsOrdered = null;
	}

	public void gotoPrjGrpId(GroupId grpId)
	{
		if (grpId != null && !getGroupIdsOrdered().contains(grpId))
		{
			grpId = getGroupIdsOrdered().isEmpty() ? null : getGroupIdsOrdered().get(0);
		}
		mCurrentGrpId = grpId;
		getData().getEditorSettings().setActiveGroup(grpId);
		if (mTouchEngine != null)
		{
			mTouchEngine.setSelectedArea(null);
			mTouchEngine.setProjectGroup(grpId);
			mEditEngine.setProjectGroup(grpId);
		}
		onChangedPrjGrpId(grpId);
		resetViewMatrix(false);
		invalidateAreaCache();
		if (mListener != null)
		{
			mListener.onGroupChanged(grpId);
		}
	}

	public boolean gotoNextPrjGrpId()
	{
		List<GroupId> ids = getGroupIdsOrdered();
		int i = ids.indexOf(mCurrentGrpId);
		if (i < 0 || i + 1 >= ids.size())
		{
			return false;
		}
		gotoPrjGrpId(ids.get(i + 1));
		return true;
	}

	public boolean gotoPrevPrjGrpId()
	{
		List<GroupId> ids = getGroupIdsOrdered();
		int i = ids.indexOf(mCurrentGrpId);
		if (i <= 0)
		{
			return false;
		}
		gotoPrjGrpId(ids.get(i - 1));
		return true;
	}

	protected void onChangedPrjGrpId(GroupId grpId)
	{
	}

	/** The id of the selected area, null when none is. */
	public String getSelectedArea()
	{
		return mTouchEngine == null ? null : mTouchEngine.getSelectedArea();
	}

	public void select(String areaId)
	{
		mTouchEngine.setSelectedArea(areaId);
		mView.postInvalidate();
		if (mListener != null)
		{
			mListener.onSelectionChanged(areaId);
		}
	}

	/** Draws the page again. */
	public void invalidate()
	{
		mPageDirty = true;
		mView.postInvalidate();
	}

	/** Makes the page be rendered anew from its areas. */
	public void invalidateAreaCache()
	{
		invalidate();
	}

	/** Fits the shown group into the view again. */
	public void resetViewMatrix(boolean animate)
	{
		mView.updateMatrix();
		invalidate();
	}

	private void pushHistory(HistoryAction action)
	{
		try
		{
			History h = mProject.getHistoryProvider(mProject);
			h.pushVersion(mProject.getModel().get(), action.name());
		}
		catch (HistoryException e)
		{
			LoggerFactory.getLogger(getClass()).warn("no undo step for {}", action, e);
		}
	}

	/** Keeps the project as it is now in the undo history, and draws it anew. */
	public void dispatchUndoSnapshot(HistoryAction action)
	{
		pushHistory(action);
		invalidateAreaCache();
		if (mListener != null)
		{
			mListener.onChanged(action);
		}
	}

	public boolean canUndo()
	{
		try
		{
			return mProject.getHistoryProvider(mProject).canUndo();
		}
		catch (HistoryException e)
		{
			return false;
		}
	}

	public boolean canRedo()
	{
		try
		{
			return mProject.getHistoryProvider(mProject).canRedo();
		}
		catch (HistoryException e)
		{
			return false;
		}
	}

	/** Puts the version before the last change back; false when there is none. */
	public boolean undo()
	{
		try
		{
			HistoryDescriptor d = mProject.getHistoryProvider(mProject).undo();
			if (d == null || !mProject.restoreFromHistory(d))
			{
				return false;
			}
		}
		catch (HistoryException e)
		{
			return false;
		}
		onUndone();
		return true;
	}

	/** Puts the version after the current one back; false when there is none. */
	public boolean redo()
	{
		try
		{
			HistoryDescriptor d = mProject.getHistoryProvider(mProject).redo();
			if (d == null || !mProject.restoreFromHistory(d))
			{
				return false;
			}
		}
		catch (HistoryException e)
		{
			return false;
		}
		onRedone();
		return true;
	}

	protected void onUndone()
	{
		afterRestore();
	}

	protected void onRedone()
	{
		afterRestore();
	}

	private void afterRestore()
	{
		clearGroupIdsOrdered();
		GroupId g = mCurrentGrpId;
		gotoPrjGrpId(g);
		if (mListener != null)
		{
			mListener.onChanged(null);
		}
	}

	/** Moves a group (page) to another place; products with movable pages override it. */
	public void movePrjGrp(GroupId grpIdFrom, GroupId grpIdTo)
	{
	}

	/** Removes a group (page); products with removable pages override it. */
	public void removePrjGrp(GroupId grpId)
	{
	}

	/** Takes over settings of the project's design style; none by default. */
	public void setupDesignStyles()
	{
	}

	public boolean trySwitchToNextSubgroup(boolean direct, boolean considerAreas)
	{
		return gotoNextPrjGrpId();
	}

	public boolean trySwitchToPrevSubgroup(boolean direct, boolean considerAreas)
	{
		return gotoPrevPrjGrpId();
	}

	public boolean isEmptyDoublePageAppendedAfterPageDelete()
	{
		return false;
	}

	public boolean shouldShowStoryboardHints()
	{
		return false;
	}

	@Override
	public Dimension getRotImageSize(Id id) throws IOException
	{
		Result<Dimension, ?> r = UtilBitmap.getRotatedDimension(mGraphics, mProject.getDSPool(), id, VFS.getCache(), false);
		if (r.hasErr())
		{
			throw new IOException("no size of " + id + ": " + r.getErr());
		}
		return r.get();
	}

	public void destroy()
	{
		if (mRenderEngine != null)
		{
			mRenderEngine.destroy();
		}
	}

	/**
	 * Shows the group's page fitted into the view (as the render engine's group preview does) with
	 * the edit engine's overlay, and hands the touches to the touch engine.
	 */
	private class ViewPrjEngine extends View
	{
		ViewPrjEngine(Context context)
		{
			super(context);
			setBackgroundColor(0xFFE6E6E6);
		}

		/** Sets the engines' view port and matrix to the fit of the shown group's page. */
		void updateMatrix()
		{
			int w = getWidth(), h = getHeight();
			if (mTouchEngine == null || mCurrentGrpId == null || w <= 0 || h <= 0)
			{
				return;
			}
			RectF rect = getData().getPlaneBounds(mCurrentGrpId, PlaneType.SinglePageCut);
			if (rect == null || rect.width() <= 0)
			{
				return;
			}
			// the same fit drawGroupPreview makes (no artwork padding)
			float s = Math.min(w / rect.width(), h / rect.height());
			float x = w / 2 - (rect.width() * s / 2) - s * rect.left;
			float y = h / 2 - (rect.height() * s / 2) - s * rect.top;
			mTouchEngine.setViewPort(w, h);
			mTouchEngine.setViewMatrix(s, x, y);
			mEditEngine.setViewPort(w, h);
			mEditEngine.setViewMatrix(s, x, y);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			updateMatrix();
			mPageDirty = true;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			int w = getWidth(), h = getHeight();
			if (mRenderEngine == null || mCurrentGrpId == null || w <= 0 || h <= 0)
			{
				return;
			}
			if (mPageDirty || mPageBitmap == null || mPageBitmap.getWidth() != w || mPageBitmap.getHeight() != h)
			{
				mPageDirty = false;
				IBitmap bmp = mGraphics.createBitmap(w, h);
				bmp.eraseColor(0);
				mRenderEngine.drawGroupPreview(mGraphics.createCanvas(bmp), mCurrentGrpId, w, h, null);
				mPageBitmap = bmp;
			}
			canvas.drawBitmap(unwrap(mPageBitmap), 0, 0, null);
			IBitmap overlay = mGraphics.createBitmap(w, h);
			overlay.eraseColor(0);
			ICanvas oc = mGraphics.createCanvas(overlay);
			oc.translate(touchX(), touchY());
			oc.scale(touchScale(), touchScale());
			mEditEngine.drawOverlay(oc, getSelectedArea());
			canvas.drawBitmap(unwrap(overlay), 0, 0, null);
		}

		private android.graphics.Bitmap unwrap(IBitmap b)
		{
			return (b instanceof AndroidBitmap ? (AndroidBitmap) b : AndroidBitmap.createAndroidBitmap(b)).unwrap();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return mTouchEngine != null && mTouchEngine.onTouchEvent(event);
		}
	}

	private float touchScale()
	{
		return mTouchEngine.getViewMatrixScale();
	}

	private float touchX()
	{
		return mTouchEngine.getViewMatrixX();
	}

	private float touchY()
	{
		return mTouchEngine.getViewMatrixY();
	}
}
