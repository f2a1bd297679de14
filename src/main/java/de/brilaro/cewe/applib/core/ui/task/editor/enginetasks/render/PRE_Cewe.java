/*
 * Draws one group of a project onto a canvas from a cache of render elements, one per area, keyed
 * by area id and painted in a stored order. invalidate rebuilds that cache on background
 * executors: it reuses the elements that already exist, creates the rest through
 * createRenderElement, and for each area converts the model into a render object and runs a
 * refresh that is also left in a refresh list for assemble to replay under the element's
 * preparation lock. assemble paints every cached element, counts pending work, queues preparation,
 * buffer and high-resolution jobs on thread pools, and returns whether another frame is needed;
 * those jobs report back through the invalidated listener. Separate entry points draw off-screen
 * group previews, swap and effect previews, border previews and an extra pass for elements above
 * the artwork. The element map and order list are read by UI and pool threads and are guarded by
 * mCacheElementsLock; destroy shuts the pools down.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.AbsRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ISwapElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCache;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCacheKVStoreAndroid;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Drawing;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Html;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Image;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_KeepOutZone;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.ppm.PPMRDrawing;
import de.brilaro.cewe.ppm.PPMRHTML;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.ppm.WDYPPM2Render;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.Function;
import std.Lang;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.concurrent.TransferableLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Rendering engine for image projects.
 */
public class PRE_Cewe extends AbsEngineTask implements IProjectRenderEngine<ICanvas, GroupId>
{
	/**
	 * Runs once when the class is loaded, so the effect filters exist before any image element of
	 * any engine instance prepares or draws.
	 */
	static
	{
		// the photos' effects are drawn by the filters registered by their ids
		com.brilaro.wdg.filter.effects.Effects.registerAll();
	}

	/**
	 * Area ids in painting order: assemble walks it front to back, so a later id paints over an
	 * earlier one. invalidate replaces the whole list, setSwapSameGroup swaps two entries and
	 * restoreEntangledAreasZOrder moves drawings behind their lead.
	 */
	private List<String> mCacheElementsOrdered = new ArrayList<>();    // guarded by mCacheElementsLock

	/**
	 * Order saved by setSwapSameGroup before it swaps two entries; both clearSwap overloads put it
	 * back and set this to null, so null means no swapped order is active.
	 */
	private List<String> mCacheElementsOrderedBackup = null;
	/**
	 * Paints background and foreground artwork around the areas in draw; when null only the white
	 * cut rect and the areas are painted.
	 */
	protected IArtworkDrawer mArtworkDrawer;

	/**
	 * Scratch rect for the visible viewport mapped back through the project rotation in draw;
	 * reused on every frame rather than allocated per call.
	 */
	private RectF mTmpRectF = new RectF();

	// Selection

	private String mSelectedArea;

	/**
	 * Receives progress from assemble while mNotifyRendering is set: onRender with a fraction
	 * while preparations are pending, then onRendered once.
	 */
	private AbsProjectEngineController.ListenerOnRender mListenerOnRender;
	/**
	 * Set true at the end of every invalidate and cleared by assemble once a pass finds no pending
	 * preparation, so onRendered fires once per rebuild.
	 */
	private boolean mNotifyRendering;

	private IProjectRenderEngine.ListenerOnInvalidated mListenerOnInvalidated;
	/**
	 * Image element currently showing the effects preview; set by enableEffectsPreview, cleared by
	 * both enable and disable, and read by the splitter and filter update calls, which do nothing
	 * while it is null.
	 */
	private RE_Image mEffectPreviewRE;
	private boolean mShowKeepOutZones;
	private float mPreviewLeftMargin;

	/**
	 * Used only for the selected element, or a drawing whose lead area is selected; every other
	 * element in assemble renders clipped.
	 */
	private IRenderElement.RenderMode mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;
	/**
	 * Starts true so the elements built by the first invalidate get their create animation; the
	 * completion of every invalidate sets this and mEnableDestroyAnim back to false, so each
	 * enable call covers one rebuild.
	 */
	private boolean                   mEnableCreateAnim       = true;
	private boolean                   mEnableDestroyAnim;
	/**
	 * Called once for every group that an invalidate pass rebuilds, before its areas are walked.
	 */
	GroupInvalidCallback mGroupInvalidCallback;
	/**
	 * Accumulates the all-groups request of invalidate calls that arrive while a rebuild is in
	 * flight; read when that rebuild finishes.
	 */
	boolean              mInvalidateAllGroupsAgain;
	private boolean mRenderAboveArtworkInExtraPass = false;

	/**
	 * The declaration order is the ranking used by higher: REDRAW outranks JUST_FINISHED, which
	 * outranks NO_REDRAW.
	 */
	public enum DrawAboveArtworkState
	{
		NO_REDRAW,
		JUST_FINISHED,
		REDRAW;

		/**
		 * Returns whichever state has the greater ordinal, the argument on a tie. Example:
		 * NO_REDRAW.higher(JUST_FINISHED) gives JUST_FINISHED, REDRAW.higher(JUST_FINISHED) gives
		 * REDRAW.
		 */
		DrawAboveArtworkState higher(DrawAboveArtworkState state)
		{
			if (state.ordinal() < ordinal())
			{
				return this;
			}
			return state;
		}
	}

	/**
	 * Passed to every HTML element at construction; changing it later affects only elements
	 * created afterwards.
	 */
	private       boolean                                  mFixedMaxResText    = true;
	/**
	 * Whether the project is a multi-group project (overview).
	 */
	protected     boolean                                  mMultiGroup         = false;
	/**
	 * Elements painted after the artwork foreground instead of in the normal pass; assemble skips
	 * any element in this list. Guarded by its own monitor, may hold the same element more than
	 * once, and loses an element once its render returns false.
	 */
	private final List<IRenderElement> mRenderAboveArtwork = new ArrayList<>();
	/**
	 * Guards the three area id collections below; the setters store the caller's collection
	 * itself, not a copy.
	 */
	private final Object               mMiscListLock       = new Object();
	private Collection<String> mElementsToLeaveOut    = null;
	private Collection<String> mElementsToDrawOnTop   = null;
	private Collection<String> mElementsToDrawInHighRes = null;
	/**
	 * Passed as canUseCache when assemble queues a preparation; disablePrepareCacheInNextDraw
	 * clears it and assemble sets it back after a pass in which no element rendered new content.
	 */
	private boolean mUsePrepareCache = true;
	/**
	 * Volatile because the high-resolution worker polls it every 100 ms from its own thread.
	 */
	private volatile boolean            mDelayHighRes = false;
	/**
	 * Ids with a high-resolution job queued or running, so assemble, which asks again every frame,
	 * does not queue the same element twice; each job removes its id in a finally block.
	 */
	private final    Set<String>        mHighResQueue = new TreeSet<>();
	protected final  Object             mCacheElementsLock = new Object();
	/**
	 * Count of open low-resolution delays: preparation jobs wait on this object while it is
	 * non-zero and setDelayLowRes wakes them when it drops to zero.
	 */
	private          AtomicInteger      mDelayLowRes  = new AtomicInteger();
	/**
	 * Pending refresh per area id: scheduleRefresh adds an entry, assemble removes and runs it
	 * under the element's preparation lock, invalidate drops entries of elements it destroys.
	 */
	private          Map<String, RefreshEntry>                mRefreshList             = new TreeMap<>();
	/**
	 * Area models by id of the groups last rebuilt; cleared and refilled by each invalidate and
	 * used to skip elements that belong to another group.
	 */
	private          Map<String, Area> mAreaCache               = new TreeMap<>();
	private          boolean                                  mEmptyPlaceholdersEnabled = true;
	private          boolean                                  mEmptyBordersEnabled      = true;
	private          boolean mIgnoreInvalidates            = false;
	/**
	 * When true, pending preparations alone no longer make assemble ask for another frame.
	 */
	private          boolean                                  mIgnoreLoadingElements    = false;
	/**
	 * Parent thread group of the render and high-resolution pools, named after the class.
	 */
	private          ThreadGroup                              mThreadGroup              = new ThreadGroup(ThreadUtils
			.getUppermostThreadGroup(), getClass().getName());
	/**
	 * One thread per processor; runs the per-area create and reuse tasks of invalidate through
	 * mInvalidateExec.
	 */
	private          ExecutorService                          mInvalidatePool           = new ForkedExecutorService
			(Runtime.getRuntime().availableProcessors(), new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),
					"invalidate"));

	private Executor mInvalidateExec = Exec.from(mInvalidatePool);
	/**
	 * Taken with tryLock by the invalidate task body; a body that cannot get it clears
	 * mInvalidateTask and returns without rebuilding.
	 */
	private FlatLock mInvalidateLock         = new FlatLock();
	/**
	 * Non-null while an invalidate is scheduled or running; calls arriving meanwhile only set the
	 * Again flags, which the task's last step turns into one more invalidate. Read and written
	 * under mInvalidateTaskLock.
	 */
	Task             mInvalidateTask         = null;
	boolean          mInvalidateAgain        = false;
	boolean          mInvalidateForceAgain   = false;
	Object           mInvalidateTaskLock     = new Object();
	/**
	 * One record per lockPreparation call with the calling thread, so unlockPreparation releases
	 * the matching element only from that same thread.
	 */
	public final ArrayList<PreparationLock> mPrepLockedElements          = new ArrayList<>();
	/**
	 * Runs preparation, buffer invalidation and the synchronous prepare of assembleForPreview, one
	 * thread per processor.
	 */
	private      ExecutorService                 mThreadPoolRenderAndPrepare    = new
			ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(mThreadGroup, "render"));
	/**
	 * One thread, so high-resolution renders run strictly one after another.
	 */
	private      ExecutorService                 mThreadPoolRenderHighRes        = new ForkedExecutorService(1,
			new ThreadGroup(mThreadGroup, "renderHighRes"));
	/**
	 * Executor for effect-preview updates; destroy sets it to null, and the prepare and
	 * buffer-invalidate helpers test this field before submitting.
	 */
	private      ExecutorService mThreadPoolUpdateEffectPreview = MoreExecutors.listeningDecorator
			(new SingleTaskExecutor(new NamedThreadFactory("update effect previews", 5)));
	protected final UIController    mUIController;
	protected final ImageController mImageController;
	/**
	 * Area id to live element; invalidate assigns a new map, so readers copy or look up under
	 * mCacheElementsLock instead of keeping a reference.
	 */
	protected HashMap<String, IRenderElement> mCacheElements;
	/**
	 * Parsed HTML shared by every HTML element this engine creates; cleared at the end of each
	 * invalidate.
	 */
	private final HashMap<String, Document> mCacheHTML;
	private final AreaHelper mAreaHelper;
	private String mEmptyStringText;
	private String mEmptyStringSignature;

	private IPaint   mPaintAssemble;
	private IMatrix  mTmpMatrix;
	private IBitmap  mPlaceholderImageDefault;
	/**
	 * Render buffer cache handed to elements only when createRenderElement is asked to use caches;
	 * both caches are opened with the same store name.
	 */
	private final ImageCache mRenderBufferCache;
	private final ImageCache mPrepareCache;
	private ImagePreviews mImagePreviews;
	private final ISourceManager.OnLoginStatusChangedListener mLoginStatusChangedLister;
	private final ISourceManager.OnErrFixedListener mErrFixedListener;

	/**
	 * Only HTML elements created after this call see the new text, because the value is passed to
	 * them at construction.
	 */
	public void setEmptyStringSignature(String txt)
	{
		mEmptyStringSignature = txt;
	}

	/**
	 * Existing elements get the new orientation here; elements created later get it in
	 * createRenderElement.
	 */
	@Override protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation)
	{
		super.onProjectOrientationChanged(orientation);
		synchronized (mCacheElementsLock)
		{
			for (Map.Entry<String, IRenderElement> e : mCacheElements.entrySet())
			{
				e.getValue().setProjectOrientation(orientation);
			}
		}
	}

	/**
	 * Takes the engine graphics from the controller, reads the two empty-text hints from string
	 * resources and registers two source manager listeners that destroy unregisters.
	 */
	public PRE_Cewe(UIController controller, ImageController imageController, AreaHelper areaHelper, @Nullable
	ImagePreviews imagePreviews
	)
	{
		super((controller.getGraphicsForEngines()));
		mUIController = controller;
		mImageController = imageController;
		mCacheElements = new HashMap<>();
		mCacheHTML = new HashMap<>();
		mAreaHelper = areaHelper;
		mEmptyStringText = controller.getContext().getString(R.string.pb_hint_emptytext_signature_1);
		mEmptyStringSignature = controller.getContext().getString(R.string.pb_hint_emptytext_signature_2);
		// Filtered, antialiased opaque white paint; createPaintAssemble builds the same paint for
		// other graphics instances.
		mPaintAssemble = mGraphics.createPaint();
		mPaintAssemble.setFilterBitmap(true);
		mPaintAssemble.setAntiAlias(true);
		mPaintAssemble.setColor(0xFFFFFFFF);
		mTmpMatrix = mGraphics.createMatrix();
		// Decoded once and shared as the placeholder by every image element this engine creates.
		mPlaceholderImageDefault = AndroidBitmap.wrap(
				BitmapFactory.decodeResource(controller.getContext().getResources(), R.drawable.placedholder_image));

		mRenderBufferCache = new ImageCacheKVStoreAndroid("renderengine");
		mPrepareCache = new ImageCacheKVStoreAndroid("renderengine");
		mImagePreviews = imagePreviews;

		// When the source manager reports an error fixed for a data source, the state checker's
		// error for that id is cleared by setting null.
		mErrFixedListener = SM.get().registerOnDSErrFixed(new ISourceManager.OnErrFixedListener()
		{
			@Override public void onErrFixed(Id id, DTO dataSourceDTO, Err err)
			{
				DSStateChecker.get().setError(dataSourceDTO.get(DTId.class).get(), null);
			}
		});
		mLoginStatusChangedLister = SM.get().registerOnLoginStatusChangedListener((tIAuthDataSource, b) ->
		{
			if (!b)
			{
				tIAuthDataSource.getDataSource().getId();
			}
		});
	}

	/**
	 * Calls destroy when the object is collected; super.finalize runs even if destroy throws.
	 */
	@Override protected void finalize() throws Throwable
	{
		try
		{
			destroy();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * destroy created Threads and objects
	 */

	@Override
	public void destroy()
	{
		// shutdownNow interrupts jobs that are running and drops queued ones.
		super.destroy();
		if (mThreadPoolRenderAndPrepare != null)
		{
			mThreadPoolRenderAndPrepare.shutdownNow();
		}
		if (mThreadPoolRenderHighRes != null)
		{
			mThreadPoolRenderHighRes.shutdownNow();
		}
		if (mThreadPoolUpdateEffectPreview != null)
		{
			mThreadPoolUpdateEffectPreview.shutdownNow();
		}
		if (mInvalidatePool != null)
		{
			mInvalidatePool.shutdownNow();
		}
		// With these fields null, renderElementInHighRes, prepareRenderElement,
		// invalidateRenderElement and updateEffectPreview return null instead of submitting.
		mThreadPoolRenderAndPrepare = null;
		mThreadPoolRenderHighRes = null;
		mThreadPoolUpdateEffectPreview = null;

		// Static call on AbsRenderElement, so it is not scoped to this engine instance.
		AbsRenderElement.shutdownDrawExecutor();

		// Elements are destroyed but stay in the map.
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement r : mCacheElements.values())
			{
				r.destroy();
			}
		}
		SM.get().unregisterListener(mLoginStatusChangedLister);
		SM.get().unregisterListener(mErrFixedListener);
	}

	public void setFixedMaxResText(boolean fixedMaxRes)
	{
		mFixedMaxResText = fixedMaxRes;
	}

	/**
	 * Re-enables animations on the selected element and, while its area still exists in the data,
	 * on the elements of all entangled areas; the selection is cleared even when no element is
	 * cached for it.
	 */
	@Override public synchronized void clearSelection()
	{
		if (mSelectedArea != null)
		{
			IRenderElement renderElement = null;
			synchronized (mCacheElementsLock)
			{
				renderElement = mCacheElements.get(mSelectedArea);
			}
			if (renderElement != null)
			{
				renderElement.setAnimationsEnabled(true);
				if (getData().hasArea(mSelectedArea))
				{
					for (Area a : mAreaHelper.getAllEntangledAreas(getData().getArea(mSelectedArea)))
					{
						IRenderElement r = null;
						synchronized (mCacheElementsLock)
						{
							r = mCacheElements.get(a.getId());
						}
						if (r != null)
						{
							r.setAnimationsEnabled(true);
						}
					}
				}
			}
		}
		mSelectedArea = null;
	}

	/**
	 * Clears the old selection first, then turns animations off for the new element and its
	 * entangled areas so they stay still while selected.
	 */
	@Override public void select(String areaId)
	{
		clearSelection();
		mSelectedArea = areaId;
		IRenderElement renderElement = null;
		synchronized (mCacheElementsLock)
		{
			renderElement = mCacheElements.get(areaId);
		}
		if (renderElement != null)
		{
			renderElement.setAnimationsEnabled(false);
			// Marks the area LOADING while its element prepares; assemble clears the flag once the
			// element is no longer preparing.
			if (renderElement.isPreparing())
			{
				getData().getArea(areaId).getMarkerHelper().setAreaFlag(Markers.AreaFlag.LOADING, true);
			}
			for (Area a : mAreaHelper.getAllEntangledAreas(getData().getArea(areaId)))
			{
				IRenderElement r = null;
				synchronized (mCacheElementsLock)
				{
					r = mCacheElements.get(a.getId());
				}
				if (r != null)
				{
					r.setAnimationsEnabled(false);
				}
			}
		}
	}

	/**
	 * Will disable all animations (content, remember & lifetime)
	 */
	public void disableAnimations()
	{
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement ire : mCacheElements.values())
			{
				ire.setAnimationsEnabled(false);
			}
		}
	}

	/**
	 * Will enable all animations (content, remember & lifetime), exception is that the selected area will NOT get any
	 * animations enabled
	 */
	public void enableAnimations()
	{
		// Unlike disableAnimations, leaves the selected element without animations, matching what
		// select set up.
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement ire : mCacheElements.values())
			{
				// Null check first because there may be no selection.
				if (mSelectedArea != null && mSelectedArea.equals(ire.getId()))
				{
					continue;
				}
				ire.setAnimationsEnabled(true);
			}
		}
	}

	/**
	 * Chain of overloads filling defaults: no artwork drawer, CUT plane, FULL reference plane,
	 * padding included.
	 */
	public boolean drawGroupPreview(ICanvas canvas, GroupId projectGroupId, int height, int width,
	                                @Nullable ProgressCallback<Float> callback
	)
	{
		return drawGroupPreview(canvas, projectGroupId, height, width, null, callback);
	}

	public boolean drawGroupPreview(ICanvas canvas, GroupId projectGroupId, int height, int width,
	                                IArtworkDrawer artworkDrawer,
	                                @Nullable
			                                ProgressCallback<Float> callback
	)
	{
		// Passes CUT as the plane category with the artwork drawer given.
		return drawGroupPreview(
				canvas,
				height,
				width,
				projectGroupId,
				PlaneCategory.CUT,
				artworkDrawer,
				callback
		);
	}

	public boolean drawGroupPreview(
			ICanvas canvas,
			int height,
			int width,
			GroupId projectGroupId,
			PlaneCategory planeCategory,
			IArtworkDrawer artworkDrawer,
			@Nullable ProgressCallback<Float> callback
	)
	{
		// Passes FULL as the reference category.
		return drawGroupPreview(canvas, height, width, projectGroupId, planeCategory, PlaneCategory.FULL, artworkDrawer,
				callback
		);
	}

	public boolean drawGroupPreview(
			ICanvas canvas,
			int height,
			int width,
			GroupId projectGroupId,
			PlaneCategory planeCategory,
			PlaneCategory planeCategoryRef,
			IArtworkDrawer artworkDrawer,
			@Nullable ProgressCallback<Float> callback
	)
	{
		// Includes the drawer's left padding in the clip.
		return drawGroupPreview(canvas, height, width, projectGroupId, planeCategory, planeCategoryRef, artworkDrawer,
				callback, true
		);
	}

	/**
	 * @param includePadding whether the left padding of the artwork drawer is included in the clip
	 */
	public boolean drawGroupPreview(
			ICanvas canvas,
			int height,
			int width,
			GroupId projectGroupId,
			PlaneCategory planeCategory,
			PlaneCategory planeCategoryRef,
			IArtworkDrawer artworkDrawer,
			@Nullable ProgressCallback<Float> callback, boolean includePadding
	)
	{
		// Paints the group scaled into a height by width target; centerX is derived from height
		// and centerY from width, so the horizontal size is passed as height. The canvas is
		// translated and scaled without save or restore, so callers save it if they need the old
		// matrix. Returns the result of assembleForPreview, or false on a validation error.
		boolean result = false;
		RectF cutRect;
		RectF bleedRect;
		Group g;
		try
		{
			g = getData().getGroup(projectGroupId);
			// First plane matching the category pair; get(0) throws if the group has none.
			Plane plane =
					getData().getGroup(projectGroupId).filterPlanes(new AbsBarController.CategoryAndCond(planeCategory,
							planeCategoryRef
					)).get(0);
			float paddingX = 0;
			float paddingY = 0;
			RectF rect = plane.getInset().asRectF();
			cutRect = getFullRectCut(projectGroupId);
			bleedRect = getFullRectBleed(projectGroupId);
			if (artworkDrawer != null)
			{
				try
				{
					artworkDrawer.setProjectGroup(projectGroupId, getProjectRotation());
					// Padding is twice the larger horizontal padding or twice the larger vertical
					// one, whichever is bigger, and is used for both axes. Example: left 10, right
					// 20, top 5, bottom 5 gives max(40, 10) = 40.
					paddingX = Math
							.max(Math.max(artworkDrawer.getPaddingLeft(), artworkDrawer.getPaddingRight()) * 2,
							Math.max(artworkDrawer.getPaddingTop(), artworkDrawer.getPaddingBottom()) * 2
					);
				}
				catch (NotYetImplementedException e)
				{
					LoggerFactory.getLogger(PRE_Cewe.class).warn("padding not implemented");
					// A drawer without padding support previews without padding.
					paddingX = 0;
				}

			}
			paddingY = paddingX;
			float innerScale = UtilMath.fitInside(rect.width() + paddingX, rect.height() + paddingY, height, width);
			// Centers the scaled inset rect in the target and shifts by its own left and top so a
			// rect not at the origin still lands centered. Example: height 400, rect left 0 width
			// 100, innerScale 2 gives 200 - 100 - 0 = 100.
			float centerX = height / 2 - (rect.width() * innerScale / 2) - innerScale * rect.left;
			float centerY = width / 2 - (rect.height() * innerScale / 2) - innerScale * rect.top;
			canvas.translate(centerX, centerY);
			canvas.scale(innerScale, innerScale);
			// Kept for getPreviewLeftMargin.
			mPreviewLeftMargin = centerX;
			// The target's edges mapped back into model coordinates by undoing the translate and
			// scale. Example: centerX 100, innerScale 2 gives bleedLeft -50.
			float bleedLeft = (0 - centerX) / innerScale;
			float bleedTop = (0 - centerY) / innerScale;
			float bleedRight = (height - centerX) / innerScale;
			float bleedBottom = (width - centerY) / innerScale;

			if (artworkDrawer != null)
			{
				// Clip is the inset rect grown by the drawer's paddings; when includePadding is
				// false the left side is not grown.
				canvas
						.clipRect(rect.left - (includePadding ? artworkDrawer.getPaddingLeft() : 0), rect.top -
								artworkDrawer.getPaddingTop(), rect.right + artworkDrawer.getPaddingRight(), rect
								.bottom + artworkDrawer.getPaddingBottom());

				artworkDrawer
						.drawBackground(canvas, bleedRect, cutRect, bleedLeft, bleedTop, bleedRight, bleedBottom);
			}

			// Opaque white under the areas so transparent content shows white, not the canvas.
			IPaint whiteBg = createPaintAssemble(canvas.getGraphics());
			canvas.drawRect(rect, whiteBg);

			// drawOnHighResBg false makes createRenderElement give the preview elements no caches.
			result = assembleForPreview(canvas, g, innerScale, false, callback);
			canvas.drawColor(Color.TRANSPARENT);
			if (artworkDrawer != null)
			{
				artworkDrawer.drawForeground(canvas, bleedRect, cutRect, bleedLeft, bleedTop,
						bleedRight, bleedBottom
				);
			}
		}
		catch (ProjectDocument.ValidationException e)
		{
			result = false;
		}

		return result;
	}


	public ImageController getImageController()
	{
		return mImageController;
	}

	public float getPreviewLeftMargin()
	{
		return mPreviewLeftMargin;
	}

	/**
	 * A fresh paint from the given graphics, because a preview canvas may come from another
	 * graphics than the engine's.
	 */
	protected IPaint createPaintAssemble(IGraphics graphics)
	{
		IPaint paint = graphics.createPaint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		return paint;
	}

	/**
	 * Sizes the bitmap to the inset rect times the fit scale and passes that size back as the
	 * target. The bitmap is returned whether or not drawGroupPreview reported success.
	 */
	public IBitmap drawGroupPreviewIntoBmp(int height, int width, GroupId projectGroupId, PlaneCategory planeCategory,
	                                       IArtworkDrawer artworkDrawer,
	                                       ProgressCallback<Float> callback
	)
	{
		Plane plane =
				getData().getGroup(projectGroupId).filterPlanes(new AbsBarController.CategoryAndCond(planeCategory,
						PlaneCategory.FULL
				)).get(0);
		RectF rect = plane.getInset().asRectF();
		float innerScale = UtilMath.fitInside(rect.width(), rect.height(), height,
				width
		);
		IBitmap bmp = mGraphics.createBitmap((int) (rect.width() * innerScale), (int) (rect.height
				() * innerScale));

		drawGroupPreview(mGraphics.createCanvas(bmp), (int) (rect.width() * innerScale), (int) (rect
				.height() * innerScale), projectGroupId, planeCategory, artworkDrawer, callback
		);

		return bmp;
	}

	/**
	 * Stores the collection itself; later changes by the caller take effect on the next pass.
	 */
	public void setElementsToLeaveOut(Collection<String> areasToLeaveOut)
	{
		synchronized (mMiscListLock)
		{
			mElementsToLeaveOut = areasToLeaveOut;
		}
	}

	/**
	 * Read by assembleForPreview; draw passes the field to assemble directly.
	 */
	protected boolean shouldBeLeftOut(String areaId)
	{
		synchronized (mMiscListLock)
		{
			return mElementsToLeaveOut != null && mElementsToLeaveOut.contains(areaId);
		}
	}

	public void setElementsToDrawOnTop(Collection<String> areasToDrawOnTop)
	{
		synchronized (mMiscListLock)
		{
			mElementsToDrawOnTop = areasToDrawOnTop;
		}
	}

	public void setElementsToDrawInHighRes(Collection<String> areasToDrawInHighRes)
	{
		synchronized (mMiscListLock)
		{
			mElementsToDrawInHighRes = areasToDrawInHighRes;
		}
	}

	/**
	 * True for ids the caller asked to render in high resolution; checked by assembleForPreview
	 * and assemble.
	 */
	protected boolean shouldBeHighRes(String areaId)
	{
		synchronized (mMiscListLock)
		{
			return mElementsToDrawInHighRes != null && mElementsToDrawInHighRes.contains(areaId);
		}
	}

	/**
	 * Uses the collections last set through the setters.
	 */
	@Override public boolean draw(ICanvas canvas)
	{
		return draw(canvas, mElementsToLeaveOut, mElementsToDrawOnTop);
	}

	/**
	 * Turns a validation failure into null, which draw and drawAboveArtwork treat as nothing to
	 * paint.
	 */
	@Nullable @Override protected Group getGroup()
	{
		try
		{
			return super.getGroup();
		}
		catch (ProjectDocument.ValidationException e)
		{
			return null;
		}
	}

	/**
	 * @param elementsToLeaveOut  areas which are not drawn in the normal pass
	 * @param elementsToDrawOnTop areas which are drawn in a second pass on top of all other areas
	 */
	public boolean draw(ICanvas canvas, Collection<String> elementsToLeaveOut,
	                    Collection<String> elementsToDrawOnTop
	)
	{
		// Without a group nothing is painted and true is returned.
		Group group = getGroup();
		if (group == null)
		{
			return true;
		}

		long start = PerfCtr.startMeasure();
		try
		{
			long profileTime = PerfCtr.startMeasure();
			// Returns false before touching the canvas, so no save is left open.
			if (!isInitialized())
			{
				return false;
			}

			canvas.save();

			{
				// Copies the view matrix values into a matrix of the canvas's own graphics before
				// concatenating, since mViewMatrix may belong to another implementation.
				float[] dest = new float[9];
				mViewMatrix.getValues(dest);
				IMatrix viewMatrix = canvas.getGraphics().createMatrix();
				viewMatrix.setValues(dest);
				canvas.concat(viewMatrix);
			}
			RectF fullRectBleed = getFullRectBleed();
			RectF fullRectCut = getFullRectCut();

			boolean assembledSomething;
			if (!hasProjectRotation())
			{
				if (mArtworkDrawer != null)
				{
					mArtworkDrawer.setProjectGroup(getProjectGroupId(), getProjectRotation());
					// The artwork is told the visible area by converting the window corners to
					// view coordinates.
					mArtworkDrawer.drawBackground(canvas, fullRectBleed, fullRectCut, convertWindowXToViewX(0),
							convertWindowYToViewY(0), convertWindowXToViewX(this.mViewPortWidth),
							convertWindowYToViewY(mViewPortHeight)
					);
				}
				PerfCtr.stopMeasure("pre-assemble", profileTime);

				// Normal pass: leave-out ids are skipped and on-top ids are appended to the order
				// by assemble.
				assembledSomething = assemble(canvas, group, mViewMatrixS,
						elementsToLeaveOut, elementsToDrawOnTop, false
				);

				profileTime = PerfCtr.startMeasure();
				if (mArtworkDrawer != null)
				{
					mArtworkDrawer.drawForeground(canvas, fullRectBleed, fullRectCut, convertWindowXToViewX(0),
							convertWindowYToViewY(0), convertWindowXToViewX(this.mViewPortWidth),
							convertWindowYToViewY(mViewPortHeight)
					);
				}
				// Above-artwork elements are painted here after the foreground unless the caller
				// paints them in a separate drawAboveArtwork pass; REDRAW asks for another frame.
				if (!mRenderAboveArtworkInExtraPass)
				{
					assembledSomething |= doRenderAboveArtwork(canvas) == DrawAboveArtworkState.REDRAW;
				}

				// Second pass only when there are on-top ids; it lays the checkerboard over
				// everything except their regions.
				if (elementsToDrawOnTop != null && !elementsToDrawOnTop.isEmpty())
				{
					boolean newData = assemble(canvas, group, mViewMatrixS,
							elementsToLeaveOut, elementsToDrawOnTop, true
					);
					assembledSomething |= newData;
				}
				PerfCtr.stopMeasure("post-assemble", profileTime);
			}
			else
			{
				canvas.save();
				// Rotates the whole project around the center of the cut rect.
				canvas.rotate(getProjectRotation(), getFullRectCut().centerX(),
						getFullRectCut().centerY()
				);

				// Viewport in model coordinates: window edges minus the view translation, divided
				// by the view scale. Example: mViewMatrixX 100, scale 2 gives left -50.
				mTmpRectF.set(-mViewMatrixX / mViewMatrixS,
						-mViewMatrixY / mViewMatrixS,
						(this.mViewPortWidth - mViewMatrixX) / mViewMatrixS, (
								mViewPortHeight - mViewMatrixY
						) / mViewMatrixS
				);
				// Maps the viewport through the opposite rotation to get its bounds in the rotated
				// model space, which the artwork drawer needs as the visible area.
				mTmpMatrix.setRotate(-getProjectRotation(), getFullRectCut().centerX(),
						getFullRectCut().centerY()
				);
				mTmpMatrix.mapRect(mTmpRectF);
				if (mArtworkDrawer != null)
				{
					mArtworkDrawer.setProjectGroup(getProjectGroupId(), getProjectRotation());
					mArtworkDrawer
							.drawBackground(canvas, fullRectBleed, fullRectCut, mTmpRectF.left, mTmpRectF
									.top, mTmpRectF.right, mTmpRectF.bottom);
				}
				PerfCtr.stopMeasure("pre-assemble", profileTime);

				assembledSomething = assemble(canvas, group, mViewMatrixS,
						elementsToLeaveOut, elementsToDrawOnTop, false
				);

				profileTime = PerfCtr.startMeasure();
				if (mArtworkDrawer != null)
				{
					// In the rotated branch only, the foreground call holds the drawer's monitor.
					synchronized (mArtworkDrawer)
					{
						mArtworkDrawer.drawForeground(canvas, fullRectBleed, fullRectCut,
								mTmpRectF.left, mTmpRectF.top, mTmpRectF.right, mTmpRectF.bottom
						);
					}
				}
				if (!mRenderAboveArtworkInExtraPass)
				{
					assembledSomething |= doRenderAboveArtwork(canvas) == DrawAboveArtworkState.REDRAW;
				}

				if (elementsToDrawOnTop != null && !elementsToDrawOnTop.isEmpty())
				{
					boolean newData = assemble(canvas, group, mViewMatrixS,
							elementsToLeaveOut, elementsToDrawOnTop, true
					);
					assembledSomething |= newData;
				}
				// Matches the rotation save; the next restore matches the view matrix save.
				canvas.restore();
				PerfCtr.stopMeasure("post-assemble", profileTime);
			}
			canvas.restore();
			return assembledSomething;
		}
		finally
		{
			PerfCtr.stopMeasure("PRE_Cewe:draw", start);
		}
	}

	/**
	 * Whether the elements above the artwork are rendered in an extra pass (see {@link #drawAboveArtwork(ICanvas)})
	 * instead of during {@link #draw(ICanvas)}.
	 */
	public boolean getRenderAboveArtworkInExtraPass()
	{
		return mRenderAboveArtworkInExtraPass;
	}

	/**
	 * @see #getRenderAboveArtworkInExtraPass()
	 */
	public void setRenderAboveArtworkInExtraPass(boolean renderAboveArtworkInExtraPass)
	{
		mRenderAboveArtworkInExtraPass = renderAboveArtworkInExtraPass;
	}

	/**
	 * Paints only the above-artwork list with the same view matrix and rotation as draw, for
	 * callers that enabled the extra pass; NO_REDRAW when there is no group or the engine is not
	 * initialized.
	 */
	public DrawAboveArtworkState drawAboveArtwork(ICanvas canvas)
	{
		Group group = getGroup();
		if (group == null)
		{
			return DrawAboveArtworkState.NO_REDRAW;
		}

		PerfCtr.startMeasure();
		PerfCtr.startMeasure();
		if (!isInitialized())
		{
			return DrawAboveArtworkState.NO_REDRAW;
		}

		canvas.save();

		{
			float[] dest = new float[9];
			mViewMatrix.getValues(dest);
			IMatrix viewMatrix = canvas.getGraphics().createMatrix();
			viewMatrix.setValues(dest);
			canvas.concat(viewMatrix);
		}
		DrawAboveArtworkState result = DrawAboveArtworkState.NO_REDRAW;
		if (!hasProjectRotation())
		{
			// Starting from NO_REDRAW, the result is whatever doRenderAboveArtwork returns.
			result = result.higher(doRenderAboveArtwork(canvas));
		}
		else
		{
			canvas.save();
			canvas.rotate(getProjectRotation(), getFullRectCut().centerX(),
					getFullRectCut().centerY()
			);
			result = result.higher(doRenderAboveArtwork(canvas));
			canvas.restore();
		}
		canvas.restore();

		return result;
	}

	/**
	 * Renders all elements which should be above the artwork and returns REDRAW if anything was really drawn or
	 * JUST_FINISHED if all necessary animations where finished (e.g. when a text doesn't needs to be redrawn)
	 */
	protected DrawAboveArtworkState doRenderAboveArtwork(ICanvas canvas)
	{
		// Returns REDRAW if any element rendered new content, JUST_FINISHED if elements were
		// rendered but none had new content, NO_REDRAW if none was rendered. Example: one element
		// true and one false gives REDRAW.
		DrawAboveArtworkState result = DrawAboveArtworkState.NO_REDRAW;
		List<IRenderElement> renderElements;
		synchronized (mRenderAboveArtwork)
		{
			// Iterates a copy because renderAboveArtwork may remove elements from the list during
			// the loop, and so renders do not hold the list's monitor.
			renderElements = new ArrayList<>(mRenderAboveArtwork);
		}
		for (IRenderElement re : renderElements)
		{
			Area a = null;
			synchronized (mAreaCache)
			{
				a = mAreaCache.get(re.getId());
			}
			// Elements whose area belongs to a group other than mPrjGroupId are skipped; elements
			// without a cached area are still painted.
			if (a != null && a.getParentGroup().getId() != mPrjGroupId)
			{
				continue;
			}
			if (renderAboveArtwork(re, canvas, mViewMatrixS))
			{
				result = result.higher(DrawAboveArtworkState.REDRAW);
			}
			else
			{
				// A false render has already removed the element from the list in
				// renderAboveArtwork.
				result = result.higher(DrawAboveArtworkState.JUST_FINISHED);
			}
		}
		return result;
	}

	@Override public void setListenerOnInvalidated(IProjectRenderEngine.ListenerOnInvalidated listenerOnInvalidated)
	{
		mListenerOnInvalidated = listenerOnInvalidated;
	}

	@Override public void setListenerOnRender(AbsProjectEngineController.ListenerOnRender listener)
	{
		mListenerOnRender = listener;
	}

	/**
	 * Set the artwork-drawer (the part, which will draw the artwork, suh as borders, hole and/or background.
	 * If this should be called before the project was set OR if sure no "setProjectGroup" has/will happen, call
	 * also setProjectGroup before draw is called.
	 */
	@Override public void setArtworkDrawer(IArtworkDrawer artworkDrawer)
	{
		mArtworkDrawer = artworkDrawer;
	}

	/**
	 * Image, SVG and drawing elements get their image controller through this method.
	 */
	private ImageController getImageCacheController()
	{
		return mImageController;
	}

	/**
	 * Creates a render element suited to the given area, null if no information known how to handle this area.
	 */
	protected IRenderElement createRenderElement(Area area, boolean usePrepareCache, boolean checkErrorMissing)
	{
		// Keep-out zones are checked before the area type, so any area marked as one becomes a
		// keep-out element. Returns null for areas it cannot render; callers skip those.
		if (area.getMarkerHelper().isKeepOutZone())
		{
			return new RE_KeepOutZone(mGraphics, area);
		}
		ImageCache renderImageCache = null, prepareImageCache = null;
		// Without usePrepareCache the element gets no render or prepare cache, which is how
		// previews avoid the shared caches.
		if (usePrepareCache)
		{
			renderImageCache = mRenderBufferCache;
			prepareImageCache = mPrepareCache;
		}
		IRenderElement re = null;
		switch (area.getType())
		{
			case Image:
				PPMRImage img;
				img = new PPMRImage(area.getAbstraction(AreaImage.class));
				re = new RE_Image(mGraphics, renderImageCache, prepareImageCache, img,
						getImageCacheController(), mPlaceholderImageDefault, (id) -> mUIController
						.getURILoadingProgress(id), mProject, mImagePreviews
				);
				// An element that failed during construction is recorded as an error on its area;
				// otherwise checkErrorMissing turns an area already marked as resource-missing
				// into an error element.
				if (re.isError())
				{
					setError(re, re.getError());
				}
				else
				{
					if (checkErrorMissing && area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING))
					{
						re.setToError();
					}
				}
				break;
			case ProductionBackground:
				AreaProductionBackground areaBg = area.getAbstraction(AreaProductionBackground.class);
				// A background without alignment or image yields no element.
				if (areaBg.getAlignment() == null || areaBg.getBackground() == null)
				{
					return null;
				}

				try
				{
					img = new PPMRImage(area, areaBg.getBackground(),
							areaBg.getAlignment().getInnerMatrix(getProject().getDSPool(), areaBg)
					);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					return null;
				}
				re = new RE_Image(mGraphics, renderImageCache, prepareImageCache, img,
						getImageCacheController(), mPlaceholderImageDefault,
						(id) -> mUIController.getURILoadingProgress(id), mProject, mImagePreviews
				);
				if (re.isError())
				{
					setError(re, re.getError());
				}
				else
				{
					if (checkErrorMissing && area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING))
					{
						re.setToError();
					}
				}
				break;
			case Html:
				// Both HTML kinds share mCacheHTML and the two empty-text hints.
				PPMRHTML html = new PPMRHTML(area.getAbstraction(AreaHtml.class));

				re = new RE_Html(mGraphics, renderImageCache, (RHTML) html,
						mCacheHTML, mEmptyStringText, mEmptyStringSignature,
						mProject, mFixedMaxResText
				);
				break;
			case HtmlWithAddress:
				PPMRHTML htmlWithAddress = new PPMRHTML(area.getAbstraction(AreaHtmlWithAddress.class));

				re = new RE_Html(mGraphics, renderImageCache, (RHTML) htmlWithAddress,
						mCacheHTML, mEmptyStringText, mEmptyStringSignature,
						mProject, mFixedMaxResText
				);
				break;
			case SVGCalendarium:
				PPMRSVG calendarium = new PPMRSVG(area.getAbstraction(AreaSVGCalendarium.class), RType.SVG);
				re = new RE_Svg(mGraphics, renderImageCache, (RSVG) calendarium,
						getImageCacheController(), prepareImageCache, getProject()
				);
				break;
			case SVG:
				PPMRSVG svg = new PPMRSVG(area.getAbstraction(AreaSVG.class), RType.SVG);
				re = new RE_Svg(mGraphics, renderImageCache, (RSVG) svg,
						getImageCacheController(), prepareImageCache, getProject()
				);
				break;
			case Drawing:
				PPMRDrawing drawing = new PPMRDrawing(area, area.getAbstraction(AreaDrawing.class));
				// A drawing is tied to the first entangled area, its lead; assemble and the
				// z-order logic rely on that lead.
				Area leadArea = mAreaHelper.getFirstEntangledArea(area);
				re = new RE_Drawing(mGraphics, renderImageCache, (RDrawing) drawing, getVFSPool(),
						leadArea, prepareImageCache, this
				);
				break;

			//unknown/unsupported areatypes:
			default:
				Log.e(
						getClass(),
						"Unknown element type to render: " + area.getType().toString()
				);
				return null;
		}
		// Every element leaves with the current orientation and the engine settings applied.
		re.setProjectOrientation(getProjectOrientation());
		applySpecificSettings(re);
		return re;
	}

	public boolean assembleForPreview(ICanvas canvas, Group group, float scale, boolean drawOnHighResBg,
	                                  ProgressCallback<Float> progressCallback
	)
	{
		// Works in two phases: every area gets a fresh element that is prepared synchronously,
		// reported in the first 80 percent of progress, then each is rendered in PREVIEW mode and
		// destroyed, reported in the rest. Fresh elements go into mCacheElements only for ids not
		// already present and are removed again. Returns true only if no creation, preparation or
		// render failed.
		List<Area> allAreas = group.getSortedAreas();

		List<IRenderElement> rendersToPrepare = new ArrayList<>(64);
		List<IRenderElement> preparedRenders = new ArrayList<>(64);
		List<IRenderElement> createdRenders = new ArrayList<>(64);
		boolean performedPrepare = true;
		int preparedElementCount = 0;
		float prepareProgressCap = 0.8f;
		ProgressCallback<Float> prepareProgress = null;
		// The prepare phase reports through a sub-callback built with the bounds 0 and
		// prepareProgressCap.
		prepareProgress = progressCallback == null ? null : ComposedProgress.interval(progressCallback, 0, prepareProgressCap);
		for (Area area : allAreas)
		{
			if (Thread.currentThread().isInterrupted())
			{
				// Only elements this call inserted are removed and destroyed; elements owned by
				// the live cache are left alone.
				synchronized (mCacheElementsLock)
				{
					for (IRenderElement created : createdRenders)
					{
						mCacheElements.remove(created.getId());
						created.destroy();
					}
				}
				return false;
			}
			if (area.getMarkerHelper().isEditorHint())
			{
				continue;
			}
			if (shouldBeLeftOut(area.getId()))
			{
				continue;
			}
			IRenderElement re;


			try
			{
				// drawOnHighResBg doubles as the cache flag, and resource-missing markers are not
				// turned into errors here.
				re = createRenderElement(area, drawOnHighResBg, false);
				if (re == null)
				{
					continue;
				}
				synchronized (mCacheElementsLock)
				{
					// An existing live element with the same id is kept; the fresh one is still
					// rendered below but stays out of the map.
					if (!mCacheElements.containsKey(re.getId()))
					{
						mCacheElements.put(re.getId(), re);
						createdRenders.add(re);
					}
				}
			}
			catch (Exception e)
			{
				// Interrupts in the cause chain are expected cancellations and are not logged.
				if (!traceContainsInterrupt(e))
				{
					Log.e(getClass(), e);
				}
				performedPrepare = false;
				continue;
			}
			Log.d(getClass(), "preparing for preview: " + re.getId());
			synchronized (rendersToPrepare)
			{
				rendersToPrepare.add(re);
			}
			if (re.isPrepareNeeded(scale))
			{
				try
				{
					RefObject<Throwable> err = new RefObject<>();
					Future<?> f;
					// Runs the prepare on the pool but waits with get, so elements are prepared
					// one at a time; errors are caught inside the job and rethrown here so they
					// are logged and marked.
					f = mThreadPoolRenderAndPrepare.submit(() ->
					{
						try
						{
							re.prepare(scale, drawOnHighResBg);
						}
						catch (Throwable ex)
						{
							err.set(ex);
						}
					});
					f.get();

					if (err.get() != null)
					{
						throw err.get();
					}
				}
				catch (Throwable e)
				{
					Log.e(getClass(), e);
					setError(re, e);
					performedPrepare = false;
				}
			}
			// Added even when preparation failed, so the render phase still renders and destroys
			// it.
			synchronized (preparedRenders)
			{
				preparedRenders.add(re);
			}
			if (prepareProgress != null)
			{
				preparedElementCount++;
				// Divides by all areas, including skipped ones, so the phase can end below its
				// cap. Example: 10 areas of which 2 are editor hints reaches 8 / 10 = 0.8.
				prepareProgress.notifyProgress(preparedElementCount * 1.0f / (allAreas.size()));
			}
		}
		ProgressCallback<Float> renderProgress = null;
		renderProgress = progressCallback == null ? null : ComposedProgress.interval(progressCallback,
				prepareProgressCap, 1
		);
		preparedElementCount = 0;

		for (IRenderElement re : rendersToPrepare)
		{
			long timeout = 0;
			boolean prepared = false;
			while (true)
			{
				// On interrupt the element is removed from the map if this call inserted it,
				// destroyed, progress advanced, and false returned.
				if (Thread.currentThread()
						.isInterrupted())
				{
					synchronized (createdRenders)
					{
						if (createdRenders.contains(re))
						{
							createdRenders.remove(re);
							synchronized (mCacheElementsLock)
							{
								mCacheElements.remove(re.getId());
							}
						}
					}
					re.destroy();
					if (renderProgress != null)
					{
						renderProgress.notifyProgress((preparedElementCount + 1) * 1.0f / (rendersToPrepare.size()));
					}
					return false;
				}
				if (timeout > 30000)
				{
					Log.e(getClass(), String.format("Skipping %s due to timeout", re.getId()));
					performedPrepare = false;
					continue;
				}
				synchronized (preparedRenders)
				{
					// Polls every 20 ms until the element appears in preparedRenders.
					prepared = preparedRenders.contains(re);
				}
				if (prepared)
				{
					break;
				}
				else
				{
					try
					{
						Thread.sleep(20);
						timeout += 20;
					}
					catch (InterruptedException e)
					{
						// Sets the interrupt flag again after sleep cleared it, then cleans up
						// like the branch above.
						Thread.currentThread().interrupt();
						synchronized (createdRenders)
						{
							if (createdRenders.contains(re))
							{
								createdRenders.remove(re);
								synchronized (mCacheElementsLock)
								{
									mCacheElements.remove(re.getId());
								}
							}
						}
						re.destroy();
						if (renderProgress != null)
						{
							renderProgress.notifyProgress((preparedElementCount
									+ 1) * 1.0f / (rendersToPrepare.size()));
						}
						return false;
					}
				}
			}

			if (prepared)
			{
				try
				{
					// High resolution is forced only for the duration of this render and reset in
					// the inner finally.
					if (shouldBeHighRes(re.getId()))
					{
						re.setForceHighRes(true);
					}
					if (Thread.currentThread().isInterrupted())
					{
						// the element is cleaned up in finally
						return false;
					}
					try
					{
						re.disableContentSetAnim();
						re.render(canvas, scale, IRenderElement.RenderMode.PREVIEW);
					}
					catch (Throwable e)
					{
						//The RenderElement is not finished put it in error State
						Log.e(getClass(), e);
						// A failed render puts the element into error and makes the result false;
						// the outer finally still destroys it.
						setError(re, e);
						performedPrepare = false;
					}
					finally
					{
						re.setForceHighRes(false);
					}
				}
				finally
				{
					// Every fresh element is destroyed after its render, and removed from the live
					// map if this call put it there.
					synchronized (createdRenders)
					{
						if (createdRenders.contains(re))
						{
							createdRenders.remove(re);
							synchronized (mCacheElementsLock)
							{
								mCacheElements.remove(re.getId());
							}
						}
					}
					re.destroy();
					if (renderProgress != null)
					{
						renderProgress.notifyProgress((preparedElementCount + 1) * 1.0f / (rendersToPrepare
								.size()));
						// The counter is only used for progress, so it advances only when there is
						// a callback.
						preparedElementCount++;
					}
				}
			}
		}

		// Remove the elements created for the preview from the cache, to prohibit rendering in other threads
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement re : createdRenders)
			{
				mCacheElements.remove(re.getId());
			}
		}
		// False if any element failed or was skipped because of an exception.
		return performedPrepare;
	}

	private boolean renderAboveArtwork(IRenderElement renderElement, ICanvas canvas, float scale)
	{

		boolean newData = false;
		try
		{
			// false means the element had nothing new, so it leaves the above-artwork list
			// together with drawings whose lead it is. A throwing render is marked as error and
			// leaves the element in the list.
			newData = renderElement.render(canvas, scale, IRenderElement.RenderMode.RENDER_CLIPPED);
			if (!newData)
			{
				doNotRenderAboveArtwork(renderElement);
			}
		}
		catch (Throwable e)
		{
			Log.e(getClass(), e);
			setError(renderElement, e);
		}
		return newData;
	}

	public void invalidateArea(String code)
	{
		// Sets the force-update flag under the lock; forceUpdate does the same after looking up
		// the element.
		synchronized (mCacheElementsLock)
		{
			IRenderElement e = mCacheElements.get(code);
			if (e instanceof AbsRenderElement)
			{
				((AbsRenderElement) e).setForceUpdate(true);
			}
		}
	}

	/**
	 * @return true if another draw pass is needed
	 */

	private boolean assemble(ICanvas canvas, Group group, float scale, Collection<String> areasToLeaveOut,
	                         Collection<String> oonTop, boolean drawingOnTop
	)
	{

		// Returns true if another frame is needed: an element rendered new content or failed, or
		// preparations are still pending and mIgnoreLoadingElements is false. With drawingOnTop it
		// only lays the checkerboard and returns false.
		long start = PerfCtr.startMeasure();
		try
		{
			// The white cut rect is laid only in the normal pass, so the on-top pass does not
			// cover what is already painted.
			if (!drawingOnTop)
			{
				IPaint whiteBg = createPaintAssemble(canvas.getGraphics());
				canvas.drawRect(getFullRectCut(), whiteBg);
			}
			long profilerTime = PerfCtr.startMeasure();
			Map<String, IRenderElement> cacheElements;
			List<String> cacheOrder;
			// Snapshots the map and order under the lock so the long loop runs without it and
			// invalidate can publish a new map meanwhile.
			synchronized (mCacheElementsLock)
			{
				try
				{
					cacheElements = new HashMap<String, IRenderElement>(mCacheElements);
					cacheOrder = new ArrayList<String>(mCacheElementsOrdered);
				}
				finally
				{
					PerfCtr.stopMeasure("assemble::pcs1", profilerTime);
				}
			}
			// Counted before the on-top ids are appended; the progress fraction below uses it.
			int numberOfElements = cacheOrder.size();
			List<String> order = new ArrayList<>(cacheOrder.size() * 2);
			order.addAll(cacheOrder);
			// In the normal pass the on-top ids are appended after the stored order, so those
			// elements are painted again last, over everything else. In the on-top pass the list
			// becomes a null marker followed by those ids; the marker lays the checkerboard and,
			// because drawingOnTop is set, returns before the ids after it.
			if (oonTop != null)
			{
				if (drawingOnTop)
				{
					order.clear();
					order.add(null);
				}
				order.addAll(oonTop);
			}
			boolean highlightFound = false;
			int preparationsNeeded = 0;
			// set after the null marker, the following elements are drawn on top
			boolean drawOnTopPass = false;
			profilerTime = PerfCtr.startMeasure();
			try
			{
				GroupId curGroupId = getProjectGroupId();

				for (Iterator<String> it = order.iterator(); it.hasNext(); )
				{
					String areaId = it.next();

					// The marker cuts each on-top element's region out of the clip under the view
					// matrix, then fills with the checkerboard in identity coordinates; the
					// restore removes both.
					if (areaId == null)
					{
						canvas.save();
						IMatrix willBeRestoredMatrix = canvas.getMatrix();

						IMatrix reset = canvas.getGraphics().createMatrix();
						canvas.setMatrix(reset);

						canvas.setMatrix(willBeRestoredMatrix);

						Iterator<String> iterator2 = oonTop.iterator();

						while (iterator2.hasNext())
						{
							IRenderElement over = cacheElements.get(iterator2.next());
							if (over != null)
							{
								over.addClipRect(canvas, IRegion.Op.DIFFERENCE);
							}
						}
						canvas.setMatrix(reset);
						IPaint paint = canvas.getGraphics().createPaint();
						// The tile is decoded on every marker; if it cannot be read the error is
						// logged and the fill runs without a shader.
						try (InputStream tileStream = mUIController.getContext()
								.getResources()
								.openRawResource(R.raw.checkerboard_tile))
						{
							paint.setShader(
									paint.getGraphics().createBitmapShader(paint.getGraphics()
											.decodeStream(tileStream), IShader.TileMode.REPEAT,
											IShader.TileMode.REPEAT
									));
						}
						catch (IOException e)
						{
							Log.e(getClass(), e);
						}
						paint.setAlpha(0xff);
						paint.setStyle(IPaint.Style.FILL);
						// A rect of plus and minus 100000 in identity coordinates covers any
						// screen.
						canvas.drawRect(-100000f, -100000f, 100000f, 100000f, paint);
						canvas.restore();
						if (drawingOnTop)
						{
							return false;
						}
						drawOnTopPass = true;
						continue;
					}
					IRenderElement re = cacheElements.get(areaId);
					Area a = null;

					{
						synchronized (mAreaCache)
						{
							a = mAreaCache.get(areaId);
						}
					}
					// In multi-group mode only areas of the current group are painted; areas
					// missing from mAreaCache are not filtered.
					if (mMultiGroup && a != null && a.getParentDocument() != null && a.getParentGroup() != null
							&& curGroupId != a.getParentGroup().getId())
					{
						continue;
					}
					// Ids with no element yet, for example while invalidate is still creating it,
					// are skipped.
					if (re == null)
					{
						continue;
					}
					// Left-out ids are skipped only before the on-top marker.
					if (areasToLeaveOut != null && !drawOnTopPass && areasToLeaveOut.contains(areaId))
					{
						continue;
					}
					// In single-group mode the visibility of keep-out zones follows
					// setShowKeepOutZones; in multi-group mode it is not changed here.
					if (!mMultiGroup && re instanceof RE_KeepOutZone)
					{
						re.setVisible(mShowKeepOutZones);
					}

					// Clears the LOADING flag set by select or the model once the element is no
					// longer preparing; a model that no longer matches the render data is only
					// logged.
					if (!re.isPreparing() && a != null)
					{
						try
						{
							a.getMarkerHelper().setAreaFlag(Markers.AreaFlag.LOADING, false);
						}
						catch (Throwable ex)
						{
							Log.d(getClass(), "Model does not match render-data!");
						}
					}
					// Each element adds at most one here: while preparing, when a preparation is
					// needed and queued now, or while a forced loading placeholder waits for the
					// area's LOADING flag, which is dropped once the area no longer has it.
					if (re.isPreparing())
					{
						preparationsNeeded++;
					}
					else if (re.isPrepareNeeded(scale))
					{
						prepareRenderElement(re, mUsePrepareCache, mViewMatrixS);
						preparationsNeeded++;
					}
					else if (re.isForceDrawLoadingPlaceholder())
					{
						boolean isLoading = true;
						if (a != null)
						{
							try
							{
								isLoading = a.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING);
							}
							catch (Throwable ex)
							{
								Log.d(getClass(), "Model does not match render-data!");
							}
						}
						if (!isLoading)
						{
							re.setForceDrawLoadingPlaceholder(false);
						}
						else
						{
							preparationsNeeded++;
						}
					}
					// A pending refresh runs only under the element's preparation lock; if the
					// lock is taken the element counts as pending, so a later frame retries. The
					// entry is removed before it runs, so it runs once, and never on a destroyed
					// element.
					if (!re.isPreparing())
					{
						if (!re.tryLockPreparation())
						{
							preparationsNeeded++;
						}
						else
						{
							try
							{
								RefreshEntry refreshEntry = null;

								synchronized (mRefreshList)
								{
									refreshEntry = mRefreshList.get(re.getId());
									if (refreshEntry != null)
									{
										mRefreshList.remove(re.getId());
									}
								}
								if (refreshEntry != null)
								{
									if (!re.isDestroyed())
									{
										refreshEntry.refreshCode.run();
									}
								}
							}
							finally
							{
								re.unlockPreparation();
							}
						}
					}

					long renderTime = PerfCtr.startMeasure();
					try
					{
						// Both the on-top mode and forced high resolution are reset in finally, so
						// they never leak into the next frame.
						if (drawOnTopPass)
						{
							re.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_DRAW);
						}
						// Elements asked to be high resolution and on-top elements are rendered at
						// full resolution.
						if (shouldBeHighRes(re.getId()) || oonTop != null && oonTop.contains(re.getId()))
						{
							re.setForceHighRes(true);
						}
						Area a1 = null;
						// A drawing matches the selection through its lead area, so a drawing on
						// the selected area renders in the selected mode too.
						if (re instanceof RE_Drawing)
						{
							a1 = ((RE_Drawing) re).getLeadArea();
						}
						synchronized (mRenderAboveArtwork)
						{
							// Elements in the above-artwork list are skipped here and painted
							// after the foreground; the list's monitor is held during the render.
							if (!mRenderAboveArtwork.contains(re))
							{
								if (mSelectedArea != null && (re.getId()
										.equals(mSelectedArea) || a1 != null && a1
										.getId()
										.equals(mSelectedArea)))
								{
									highlightFound |= re.render(canvas, scale, mSelectedAreaRenderMode);
								}
								else
								{
									highlightFound |= re.render(canvas, scale, IRenderElement.RenderMode.RENDER_CLIPPED);
								}
							}
						}
					}
					catch (Throwable ex)
					{
						// A failing element is put into error and another frame is requested so
						// the error state gets painted.
						Log.e(getClass(), "can't render: " + re.getId(), ex);
						setError(re, ex);
						highlightFound = true;
					}
					finally
					{
						re.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_NONE);
						re.setForceHighRes(false);
						PerfCtr.stopMeasure("assmble::render", renderTime);
					}

					// Buffer invalidation runs on the pool and counts as pending work.
					if (re.isBufferInvalidateNeeded())
					{
						invalidateRenderElement(re);
						preparationsNeeded++;
					}
					// Removes the destroyed element from the live map only if the map still holds
					// a destroyed element under that id, so a replacement created meanwhile stays.
					if (re.isDestroyed())
					{
						long removeTime = PerfCtr.startMeasure();
						synchronized (mCacheElementsLock)
						{
							IRenderElement element = mCacheElements.get(areaId);
							if (element != null && element.isDestroyed())
							{
								Log.d(getClass(), "Removing element " + areaId + " in renderer!");
								mCacheElements.remove(areaId);
							}
						}
						PerfCtr.stopMeasure("assemble::pcs3", removeTime);
					}
					else if (re.isHighResNeeded(scale))
					{
						// Queued at most once per element; see mHighResQueue.
						renderElementInHighRes(re);
					}
				}
			}
			finally
			{
				PerfCtr.stopMeasure("assemble::pcs2", profilerTime);
			}

			profilerTime = PerfCtr.startMeasure();
			try
			{
				if (mNotifyRendering && mListenerOnRender != null)
				{
					if (preparationsNeeded == 0)
					{
						mListenerOnRender.onRendered(group.getId());
						mNotifyRendering = false;
					}
					else
					{
						// Fraction of elements not pending. Example: 10 elements with 3 pending
						// reports 7 / 10 = 0.7.
						mListenerOnRender.onRender(
								(float) (numberOfElements - preparationsNeeded)
										/ (float) numberOfElements);
					}
				}
				// Reached when no element rendered new content; the prepare cache is switched back
				// on here even if preparations are still pending.
				if (highlightFound == false)
				{
					if (preparationsNeeded > 0 && !mIgnoreLoadingElements)
					{
						highlightFound = true;
					}
					if (!mUsePrepareCache)
					{
						mUsePrepareCache = true;
					}
				}
				return highlightFound;
			}
			finally
			{
				PerfCtr.stopMeasure("assemble::listener", profilerTime);
			}
		}
		finally
		{
			PerfCtr.stopMeasure("assemble", start);
		}
	}

	@Override
	public void setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode mode)
	{
		// Maps the engine's mode to the element mode; any other value leaves the current mode.
		switch (mode)
		{
			case RENDER_CLIPPED:
				mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;
				break;
			case RENDER_AS_OVERLAY:
				mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_AS_OVERLAY;
				break;
			default:
				break;
		}
	}

	private boolean traceContainsInterrupt(Throwable t)
	{
		// Uses Lang.matchTrace with the three interrupt types; anything unmatched counts as no
		// interrupt. Callers use it so cancellations are neither logged nor marked as errors.
		return Lang.matchTrace(t, Lang.unmatched(v ->
		{
			return false;
		}), Lang.is(InterruptedException.class, v ->
		{
			return true;
		}), Lang.is(InterruptedIOException.class, v ->
		{
			return true;
		}), Lang.is(InterruptedRuntimeException.class, v ->
		{
			return true;
		}));
	}

	private Future<Void> renderElementInHighRes(IRenderElement renderElement)
	{
		// The pool is null after destroy.
		if (mThreadPoolRenderHighRes == null)
		{
			return null;
		}
		synchronized (mHighResQueue)
		{
			// Check and add happen under the set's monitor, so two frames cannot queue the same
			// element.
			if(mHighResQueue.contains(renderElement.getId()))
			{
				return null;
			}
			mHighResQueue.add(renderElement.getId());
		}
		Future<Void> f = mThreadPoolRenderHighRes.submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				try
				{
					// While high-resolution jobs are delayed the job polls every 100 ms and gives
					// up if the element is destroyed meanwhile.
					do
					{
						if (renderElement.isDestroyingOrDestroyed())
						{
							return null;
						}
						if (mDelayHighRes)
						{
							Thread.sleep(100);
						}
					} while (mDelayHighRes);
					String areaId = renderElement.getId();
					synchronized (mCacheElementsLock)
					{
						// An element dropped from the live map by invalidate is not rendered.
						if (!mCacheElements.containsKey(areaId))
						{
							return null;
						}
					}
					try
					{
						Throwable thr = getData().getException(areaId);

						renderElement.renderHighRes(mViewMatrixS);

						// The stored exception is cleared only if it is the same object as before
						// the render, so an error recorded during the render survives. Example:
						// exception E before and E after clears; E before and F after keeps F.
						if (thr != null && thr == getData().getException(areaId))
						{
							mAreaHelper.clearAllIssueFlags(getData().getArea(areaId));
							getData().removeException(areaId);
						}
					}
					catch (Throwable e)
					{
						if (!renderElement.isEmpty() && !traceContainsInterrupt(e))
						{
							// Failures are recorded as cache-only issues, leaving the element
							// state alone; empty elements and interrupts are ignored.
							setIssue(renderElement, e);
							Log.e(getClass(), e);
						}
					}
				}
				finally
				{
					synchronized (mHighResQueue)
					{
						// Removed in finally so the element can be queued again even after a
						// failure or early return.
						mHighResQueue.remove(renderElement.getId());
					}
				}
				// Reached only when the job did not return early; the listener is told new pixels
				// exist and the subclass hook runs.
				if (mListenerOnInvalidated != null)
				{
					mListenerOnInvalidated.onInvalidated();
				}
				onPreparedElement(renderElement);
				return null;
			}
		});
		return f;
	}

	private Future<Void> invalidateRenderElement(IRenderElement renderElement)
	{
		// Submits buffer invalidation at the current view scale to the render pool; a failure puts
		// the element into error. Returns null after destroy.
		if (mThreadPoolUpdateEffectPreview == null)
		{
			return null;
		}
		Future<Void> f = mThreadPoolRenderAndPrepare.submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				if (renderElement.isDestroyingOrDestroyed())
				{
					return null;
				}
				String areaId = renderElement.getId();
				synchronized (mCacheElementsLock)
				{
					if (!mCacheElements.containsKey(areaId))
					{
						return null;
					}
				}
				try
				{
					renderElement.invalidateBuffer(mViewMatrixS);

				}
				catch (Throwable e)
				{
					Log.e(getClass(), e);
					setError(renderElement, e);
				}
				if (mListenerOnInvalidated != null)
				{
					mListenerOnInvalidated.onInvalidated();
				}
				return null;
			}
		});
		return f;
	}

	private Future<Void> prepareRenderElement(IRenderElement renderElement, boolean canUseCache, float matrixScale)
	{
		// Prepares on the render pool at the given scale after any low-resolution delay ends,
		// clears a stored exception that is still the same object afterwards, and notifies the
		// listener and onPreparedElement. Returns null after destroy.
		if (mThreadPoolUpdateEffectPreview == null)
		{
			return null;
		}
		Future<Void> f = mThreadPoolRenderAndPrepare.submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				if (renderElement.isDestroyingOrDestroyed())
				{
					return null;
				}
				String areaId = renderElement.getId();
				synchronized (mCacheElementsLock)
				{
					if (!mCacheElements.containsKey(areaId))
					{
						return null;
					}
				}

				// Waits on the counter as a monitor; setDelayLowRes notifies under the same
				// monitor when the count reaches zero, so the loop rechecks before going on.
				synchronized (mDelayLowRes)
				{
					while (mDelayLowRes.get() != 0)
					{
						mDelayLowRes.wait();
					}
				}

				try
				{
					Throwable thr = getData().getException(areaId);

					renderElement.prepare(matrixScale, canUseCache);

					if (thr != null && thr == getData().getException(areaId))
					{
						mAreaHelper.clearAllIssueFlags(getData().getArea(areaId));
						getData().removeException(areaId);
					}
				}
				catch (Throwable e)
				{
					// Unlike the high-resolution job, a failed preparation is a full error, not a
					// cache-only issue; empty elements and interrupts are ignored.
					if (!renderElement.isEmpty() && !traceContainsInterrupt(e))
					{
						setError(renderElement, e);
					}
				}
				if (mListenerOnInvalidated != null)
				{
					mListenerOnInvalidated.onInvalidated();
				}
				onPreparedElement(renderElement);
				return null;
			}
		});
		return f;
	}

	private Future<Void> updateEffectPreview(RE_Image renderElement, List<FilterSettings> filterSettings)
	{
		// Runs on the single-task executor; an element not ready to render yet is prepared with
		// the cache instead of getting the filter update.
		if (mThreadPoolUpdateEffectPreview == null)
		{
			return null;
		}
		Future<Void> f = mThreadPoolUpdateEffectPreview.submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				if (renderElement.isDestroyingOrDestroyed())
				{
					return null;
				}
				String areaId = renderElement.getId();
				synchronized (mCacheElementsLock)
				{
					if (!mCacheElements.containsKey(areaId))
					{
						return null;
					}
				}
				try
				{
					if (renderElement.getState() == AbsRenderElement.State.RENDER_READY)
					{
						renderElement.updateEffectPreview(filterSettings);
					}
					else
					{
						// not ready for rendering yet, so it needs a prepare()
						renderElement.prepare(mViewMatrixS, true);
					}
				}
				catch (Throwable e)
				{
					Log.e(getClass(), e);
					// Interrupts are logged but do not put the element into error.
					if (e instanceof InterruptedException || e instanceof InterruptedIOException)
					{
						// intentionally left blank
					}
					else
					{
						setError(renderElement, e);
					}
				}
				if (mListenerOnInvalidated != null)
				{
					mListenerOnInvalidated.onInvalidated();
				}
				return null;
			}
		});
		return f;
	}

	/**
	 * Empty elements are never marked. Otherwise the element goes into error and its area gets a
	 * resource-missing issue; if that fails, the original exception is attached as suppressed
	 * where the platform supports it, API 19 and up, and both are logged.
	 */
	@TargetApi(19)
	private void setError(IRenderElement ire, Throwable e)
	{
		try
		{
			if (ire.isEmpty())
			{
				return;
			}
			ire.setToError();
			Area area = getData().getArea(ire.getId());
			AreaHelper.setIssueResMissing(area, e);
		}
		catch (Throwable t)
		{
			if (API.getSdkVersion() >= 19)
			{
				t.addSuppressed(e);
			}
			Log.e(getClass(), "Can't set error tag to Area", t);
		}
	}

	/**
	 * Marks only the area with a cache-only issue; the element's state is left as it is.
	 */
	@TargetApi(19)
	private void setIssue(IRenderElement ire, Throwable e)
	{
		try
		{
			Area area = getData().getArea(ire.getId());
			AreaHelper.setIssueResOnlyCache(area, e);
		}
		catch (Throwable t)
		{
			if (API.getSdkVersion() >= 19)
			{
				t.addSuppressed(e);
			}
			Log.e(getClass(), "Can't set error tag to Area", t);
		}
	}

	public void setIgnoreInvalidates(boolean ignore)
	{
		mIgnoreInvalidates = ignore;
	}

	/**
	 * Invalidate all elements (recreate and reparse if needed)
	 */
	@Override public void invalidate()
	{
		invalidate(false, false);
	}


	/**
	 * Invalidate all elements (recreate and reparse if needed), even if invalidates are ignored
	 */
	public void forceInvalidate()
	{
		invalidate(true, false);
	}


	/**
	 * Invalidate all elements in ALL GROUPS! (recreate and reparse if needed)
	 */
	public void invalidateAllGroups(boolean force)
	{
		invalidate(force, true);
	}

	public void setGroupInvalidCallback(GroupInvalidCallback cb)
	{
		mGroupInvalidCallback = cb;
	}

	public interface GroupInvalidCallback
	{
		 void invalidateGroup(GroupId groupId);
	}

	/**
	 * Invalidates all renderelements or only in current group
	 */
	protected void invalidate(boolean ignoreInvalidateFlag, boolean renderAllGroups)
	{
		// Ignored invalidates are dropped unless forced.
		if (mIgnoreInvalidates && !ignoreInvalidateFlag)
		{
			return;
		}
		super.invalidate();

		// Coalesces calls: while a task exists, flags are only accumulated and the running task
		// re-runs invalidate once at its end. Example: three calls during one rebuild cause one
		// more rebuild, forced if any of them was.
		synchronized (mInvalidateTaskLock)
		{
			if (mInvalidateTask != null)
			{
				mInvalidateAgain = true;
				mInvalidateForceAgain |= ignoreInvalidateFlag;
				mInvalidateAllGroupsAgain |= renderAllGroups;
				return;
			}

			mInvalidateAllGroupsAgain = false;
			mInvalidateForceAgain = false;
			// The task body runs on the main executor and only sets up a background chain.
			mInvalidateTask = Task.create(Exec.inMain(), () ->
			{
				mInvalidateAgain = false;

				long profileStart = PerfCtr.startMeasure();
				// Another body is already holding the lock, so this one clears the task and
				// rebuilds nothing.
				if (!mInvalidateLock.tryLock())
				{
					synchronized (mInvalidateTaskLock)
					{
						mInvalidateTask = null;
					}
					return Result.none();
				}
				try
				{
					Log.d(getClass(), "### invalidate " + getProjectGroupId());

					Map<String, IRenderElement> oldCache;
					synchronized (mCacheElementsLock)
					{
						// Snapshot of the old elements; each area either reuses its old element or
						// gets a new one.
						oldCache = new HashMap<>(mCacheElements);
						if (mCacheElements == null)
						{
							mCacheElements = new HashMap<>();
						}
						if (mCacheElementsOrdered == null)
						{
							mCacheElementsOrdered = new ArrayList<>();
						}
					}


					// for each group get old and new RE's
					List<Group> groups = new ArrayList<Group>(64);
					// Either every group of the project or only the current one; with no current
					// group the task is cleared and nothing is rebuilt.
					if(renderAllGroups)
					{
						groups.addAll(getData().getGroups());
					}
					else
					{
						Group currentGroup =
								getData().getGroup(getProjectGroupId());
						if (currentGroup == null)
						{
							Log.e(getClass(), "Invalidate but NO GROUP!");
							synchronized (mInvalidateTaskLock)
							{
								mInvalidateTask = null;
							}
							return Result.none();
						}
						groups.add(currentGroup);
					}


					HashMap<String, IRenderElement> newCache = new HashMap<>();
					List<String> newCacheOrder = new ArrayList<>();

					// Stays true only if no old element is reused; then the content-set animation
					// of every new element is disabled and no destroy animation runs.
					RefBoolean forceInvalidate = new RefBoolean(true);

					Task<List<Runnable>> t = Task.create(Exec.blocking(), () ->
					{
						List<Runnable> postProcessing = new LinkedList<>();

						synchronized (mAreaCache)
						{
							// Rebuilt from scratch so it holds only the areas of the groups
							// handled now.
							mAreaCache.clear();
						}

						List<Task<Void>> tasks = new ArrayList<>();
						// Seeded with a finished task so withAll always gets at least one.
						tasks.add(Task.create(Result.none()));

						// Holds back preparation jobs while elements are swapped; lifted 100 ms
						// after the rebuild completes.
						setDelayLowRes(true);

						for (Group group : groups)
						{
							if (mGroupInvalidCallback != null)
							{
								mGroupInvalidCallback.invalidateGroup(group.getId());
							}

							List<Area> areas = group.getSortedAreas();
							// The render order index restarts at 0 for each group, while
							// newCacheOrder is appended across groups.
							int orderIndex = 0;
							for (Area a : areas)
							{
								synchronized (mAreaCache)
								{
									mAreaCache.put(a.getId(), a);
								}
								String areaId = a.getId();
								IRenderElement currentRE = oldCache.get(areaId);
								newCacheOrder.add(areaId);
								final Area fa = a;
								final int oi = orderIndex;
								if (currentRE == null)
								{
									// New areas get a fresh element on the invalidate pool with
									// the create animation if enabled, a loading placeholder if
									// the area is LOADING, its order index and a scheduled
									// refresh.
									Task<Void> tmpTask = Task.create(mInvalidateExec, () ->
									{
										try
										{
											IRenderElement re =
													createRenderElement(fa, true, false);
											if (re == null)
											{
												Log.e(getClass(), "!!! FAILED TO CREATE RENDER ELEMENT !!!");
												return Result.none();
											}

											if (mEnableCreateAnim)
											{
												re.enableCreateAnim();
											}

											re.setForceDrawLoadingPlaceholder(fa.getMarkerHelper()
													.hasAreaFlag(Markers.AreaFlag.LOADING));

											synchronized (newCache)
											{
												re.setRenderOrder(oi);
												newCache.put(areaId, re);
											}

											if (re instanceof AbsRenderElement)
											{
												scheduleRefresh(fa, (AbsRenderElement) re, oi, false);
											}
										}
										catch (Exception ex)
										{
											Log.e(getClass(), ex);
										}
										return Result.none();
									});

									// Creation tasks go to the front of the list, reuse tasks to
									// the end.
									tasks.add(0, tmpTask); // add at the front
								}
								else
								{
									forceInvalidate.set(false);

									// Reused elements keep their instance but get the current
									// loading state, a new order index and a refresh from the
									// current model.
									Task<Void> tmpTask = Task.create(mInvalidateExec, () ->
									{
										if (currentRE instanceof AbsRenderElement)
										{
											AbsRenderElement cRE = (AbsRenderElement) currentRE;
											cRE.disableShowEmptyPlaceholderTillAnimStops();

											currentRE.setForceDrawLoadingPlaceholder(fa.getMarkerHelper()
													.hasAreaFlag(Markers.AreaFlag.LOADING));
											scheduleRefresh(fa, cRE, oi, false);
										}
										synchronized (newCache)
										{
											newCache.put(areaId, currentRE);
										}
										return Result.none();
									});

									tasks.add(tmpTask);
								}

								orderIndex++;
								synchronized (newCache)
								{
									if (areas.size() < 1 && oldCache.size() > 0)
									{
										forceInvalidate.set(false);
									}
								}
							}
						} // for groups
						Task<Void> all = Task.withAll(Exec.inBackground(), r -> Result.none(),
								tasks.toArray(
								new Task[tasks.size()]));
						// Blocks this background task until every create and reuse task has
						// finished.
						all.await();
						return Result.ok(postProcessing);
					});

					t.whenDone(Exec.blocking(), listResult ->
						{
							if (listResult.hasErr())
							{
								return Result.err(listResult.getErr());
							}

							// if elements get deleted, they have to be destroyed first or be animated
							for (IRenderElement r : oldCache.values())
							{
								// Old elements with no area any more are destroyed and their
								// pending refresh dropped. With the destroy animation enabled and
								// some element reused, they stay in the new map and go back into
								// the order at their old index, clamped to the list size. Example:
								// old index 5 in a list of 3 goes to position 3, the end.
								if (!newCache.containsKey(r.getId()))
								{
									if (mEnableDestroyAnim && !forceInvalidate.get())
									{
										r.enableDestroyAnim();
										newCache.put(r.getId(), r);
										newCacheOrder.add(Math.min(r.getRenderOrder(), newCacheOrder
												.size()), r.getId());
									}
									r.destroy();
									synchronized (mRefreshList)
									{
										RefreshEntry e = mRefreshList.get(r.getId());
										if (e != null)
										{
											mRefreshList.remove(r.getId());
										}
									}
								}
							}

							if (forceInvalidate.get())
							{
								for (IRenderElement r : newCache.values())
								{
									r.disableContentSetAnim();
								}
							}
							// One-shot flags, so enableCreateAnimations and
							// enableDestroyAnimations cover a single rebuild.
							mEnableCreateAnim = false;
							mEnableDestroyAnim = false;
							mCacheHTML.clear();
							// Map and order are published together under the lock so assemble
							// never sees one without the other.
							synchronized (mCacheElementsLock)
							{
								Log.d(PRE_Cewe.this.getClass(), "Invalidated - new elements: " + newCache.size());
								mCacheElements = newCache;
								mCacheElementsOrdered = newCacheOrder;
							}
							AbsProjectEngineController.ListenerOnRender listenerOnRender = mListenerOnRender;
							if (listenerOnRender != null)
							{
								listenerOnRender.onRender();
							}
							// assemble reports progress on the next frames until nothing is
							// pending.
							mNotifyRendering = true;
							List<Runnable> postProcessing = listResult.get();
							synchronized (postProcessing)
							{
								for (Runnable r : postProcessing)
								{
									r.run();
								}
							}

							return Result.none();
						}).whenDone(Exec.blocking(), voidResult ->
						{
							// Posted to the main looper 100 ms later so preparations do not start
							// immediately after the swap.
							new Handler(Looper.getMainLooper()).postDelayed(() ->
							{
								setDelayLowRes(false);
							}, 100);
							return Result.none();
						}).whenDone(Exec.blocking(), r ->
					{
						synchronized(mInvalidateTaskLock)
						{
							// Any accumulated request causes one more invalidate with the
							// accumulated force and all-groups flags; otherwise the listener is
							// told the rebuild is done.
							boolean invalidateAgain = mInvalidateAgain || mInvalidateAllGroupsAgain ||
									mInvalidateForceAgain;
							mInvalidateTask = null;
							mInvalidateAgain = false;
							if(invalidateAgain)
							{
								invalidate(mInvalidateForceAgain, mInvalidateAllGroupsAgain);
							}
							else
							{
								if(mListenerOnInvalidated != null)
								{
									mListenerOnInvalidated.onInvalidated();
								}
							}
							return Result.none();
						}
					});
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					throw ex;
				}
				finally
				{
					PerfCtr.stopMeasure("PRE_Cewe.invalidate()", profileStart);
					// Released when this body returns; overlapping rebuilds are held off by
					// mInvalidateTask, which is cleared only by the last step of the chain.
					mInvalidateLock.unlock();
				}

				return Result.none();
			});
		}
	}

	protected Task<RObject> scheduleRefresh(Area area, AbsRenderElement re, int oi, boolean blocking)
	{
		// Converts the area into a render object on the limited background executor, then builds a
		// refresh that is stored in mRefreshList and run at once. When blocking is true, the
		// caller waits until that callback finishes, whether or not the conversion succeeded.
		Object lock = new Object();
		// The caller holds this monitor from before the chain exists until wait releases it, and
		// the callback notifies under it, so the wakeup cannot come before the wait starts.
		synchronized (lock)
		{
			Task<RObject> t = Task.create(Exec.inLimitedBackground(), () ->
			{
				return Result.ok(WDYPPM2Render.convert(mProject, area));
			});
			t.whenDone(Exec.inBackground(), rObjectResult ->
			{
				try
				{
					if (!rObjectResult.isOk())
					{
						return Result.none();
					}
					RObject rObject = rObjectResult.get();
					RefreshEntry refreshEntry = new RefreshEntry();

					refreshEntry.areaId = re.getId();
					refreshEntry.refreshCode = new Runnable()
					{
						// Applies the engine settings, sets the new render object, clears errors
						// and warnings unless the element is ready to render, queues a preparation
						// with the cache at the current scale, then sets the order and puts the
						// element back into the live map.
						@Override public void run()
						{
							applySpecificSettings(re);
							re.updateRenderObject(rObject);

							switch (re.getState())
							{
								case RENDER_READY:
									break;
								default:

									re.resetErrorAndWarning();
									break;
							}
							prepareRenderElement(re, true, mViewMatrixS);

							re.setRenderOrder(oi);
							synchronized (mCacheElementsLock)
							{
								mCacheElements.put(re.getId(), re);
							}
						}
					};
					synchronized (mRefreshList)
					{
						mRefreshList.put(re.getId(), refreshEntry);
					}
					refreshEntry.refreshCode.run();
				}
				finally
				{
					synchronized (lock)
					{
						lock.notify();
					}
				}
				return Result.none();
			});
			if (blocking)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
			return t;
		}
	}

	public void setShowKeepOutZones(boolean show)
	{
		mShowKeepOutZones = show;
	}

	/**
	 * Compared by area id, so areaId must be set before any comparison.
	 */
	private static class RefreshEntry implements Comparable<RefreshEntry>
	{
		String areaId;
		Runnable refreshCode;

		@Override public int compareTo(RefreshEntry refreshEntry)
		{
			return areaId.compareTo(refreshEntry.areaId);
		}
	}

	public boolean drawPreview(ICanvas canvas, String areaId, int pixelWidth)
	{
		IRenderElement re = getRenderElement(areaId);
		if (re == null)
		{
			return false;
		}

		if (re.isEmpty())
		{
			return false;
		}

		float ratio = re.getPreviewAspectRatio();

		re.renderPreview(canvas, (int) (pixelWidth * ratio), pixelWidth, true);
		return true;
	}

	public float getPreviewAspectRatio(String areaId)
	{
		IRenderElement re = getRenderElement(areaId);
		if (re == null)
		{
			// Unknown areas report a square ratio.
			return 1;
		}
		return re.getPreviewAspectRatio();
	}

	public void setForceDrawEmptyPlaceholder(String areaId, boolean force)
	{
		IRenderElement re = getRenderElement(areaId);
		if (re == null)
		{
			return;
		}
		re.setForceDrawEmptyPlaceholder(force);
	}

	public void clearForceDrawEmptyPlaceholder()
	{
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement e : mCacheElements.values())
			{
				e.setForceDrawEmptyPlaceholder(false);
			}
		}
	}

	public IRenderElement getRenderElement(String areaId)
	{
		synchronized (mCacheElementsLock)
		{
			return mCacheElements.get(areaId);
		}
	}

	/**
	 * Prepares swapping the render elements of two areas of the same group.
	 *
	 * @param swapInSameHierarchyTree when true, the drawing order of both elements is swapped as well
	 * @return false if one of the areas has no swappable render element
	 */

	public boolean setSwapSameGroup(String swapSource, String swapTarget, boolean swapPlaceholderEnabled,
	                                boolean swapInSameHierarchyTree
	)
	{
		// swapReTarget holds the element of swapSource and swapReSource that of swapTarget; both
		// must be AbsRenderElement, otherwise false is returned and nothing changes.
		IRenderElement swapReTarget = getRenderElement(swapSource);
		if (swapReTarget == null || !(swapReTarget instanceof AbsRenderElement))
		{
			return false;
		}
		IRenderElement swapReSource = getRenderElement(swapTarget);
		if (swapReSource == null || !(swapReSource instanceof AbsRenderElement))
		{
			return false;
		}

		// With the placeholder enabled the pair is linked, and the swapSource element hidden, only
		// if the swapTarget element has content or its area has an entangled area.
		if (swapPlaceholderEnabled)
		{
			if (!swapReSource.isEmpty()
					|| mAreaHelper.getFirstEntangledArea(getData().getArea(swapTarget)) != null)
			{
				swapReTarget.setSwapRenderElement((ISwapElement) swapReSource);
				swapReTarget.setVisible(false);
				swapReSource.setSwapRenderElement((ISwapElement) swapReTarget);
			}
		}
		else
		{
			// Without the placeholder, an empty swapTarget element without entangled areas is
			// hidden and both are linked; otherwise both are linked and visible. Its animations
			// are reset in both cases.
			if (swapReSource.isEmpty() && mAreaHelper.getFirstEntangledArea(getData().getArea(swapTarget)) == null)
			{
				swapReSource.setVisible(false);
				swapReSource.resetAnimations();
				swapReTarget.setSwapRenderElement((ISwapElement) swapReSource);
				swapReSource.setSwapRenderElement((ISwapElement) swapReTarget);
			}
			else
			{
				swapReSource.resetAnimations();
				swapReTarget.setSwapRenderElement((ISwapElement) swapReSource);
				swapReSource.setSwapRenderElement((ISwapElement) swapReTarget);
			}
		}
		if (!swapInSameHierarchyTree)
		{
			return true;
		}
		String swapSourceId = swapReTarget.getId();
		String swapTargetId = swapReSource.getId();
		Integer swapSourceIndex = null;
		Integer swapTargetIndex = null;
		// Finds both ids in the current order; if either is missing, true is returned and the
		// order is left as is.
		synchronized (mCacheElementsLock)
		{
			for (int i = 0, size = mCacheElementsOrdered.size(); i < size; i++)
			{
				if (mCacheElementsOrdered.get(i).equals(swapSourceId))
				{
					swapSourceIndex = i;
				}
				else if (mCacheElementsOrdered.get(i).equals(swapTargetId))
				{
					swapTargetIndex = i;
				}
			}
		}
		if (swapSourceIndex == null || swapTargetIndex == null)
		{
			return true;
		}
		// Saves the old list for clearSwap and publishes a swapped copy. Example: order a, b, c
		// swapping a and c gives c, b, a.
		mCacheElementsOrderedBackup = mCacheElementsOrdered;
		List<String> cacheElements = new ArrayList<>(mCacheElementsOrdered);
		Collections.swap(cacheElements, swapSourceIndex, swapTargetIndex);
		mCacheElementsOrdered = cacheElements;
		restoreEntangledAreasZOrder();
		return true;
	}

	/**
	 * Make sure that RE_DRawings are always drawn over their lead element
	 */
	protected void restoreEntangledAreasZOrder()
	{
		// Rebuilds the order in two passes: all ids that are not drawings keep their relative
		// order, then each drawing is put directly after its lead. Example: B, D, A with D led by
		// A gives B, A, D. Drawings without a lead leave the order; a lead not in the list makes
		// indexOf return -1, so the drawing goes to the front.
		List<String> allOrderedElements;
		List<String> reordered;
		synchronized (mCacheElementsLock)
		{
			allOrderedElements = mCacheElementsOrdered;
			reordered = new ArrayList<>(mCacheElementsOrdered.size());
		}
		for (int i = 0; i < allOrderedElements.size(); i++)
		{
			String id = allOrderedElements.get(i);
			IRenderElement e = null;
			synchronized (mCacheElementsLock)
			{
				e = mCacheElements.get(id);
			}
			if (e instanceof RE_Drawing)
			{
				continue;
			}
			reordered.add(id);
		}
		for (int i = 0; i < allOrderedElements.size(); i++)
		{
			String id = allOrderedElements.get(i);
			IRenderElement e = null;
			synchronized (mCacheElementsLock)
			{
				e = mCacheElements.get(id);
			}
			if (e instanceof RE_Drawing)
			{
				Area la = ((RE_Drawing) e).getLeadArea();
				if (la != null)
				{
					int indexOfLeadElement = reordered.indexOf(la.getId());
					// Inserting right after the lead puts a later drawing of the same lead before
					// an earlier one: A, D1, D2 becomes A, D2, D1.
					reordered.add(indexOfLeadElement + 1, id);
				}
			}
		}
		mCacheElementsOrdered = reordered;
	}

	/**
	 * Marks the given element and the elements of its entangled areas to be rendered above the artwork.
	 */
	protected void doRenderAboveArtwork(IRenderElement re)
	{
		// Adds the element and the cached elements of all its entangled areas without checking for
		// duplicates; if the entangled areas cannot be read only the element itself is added.
		if (re == null)
		{
			return;
		}
		List<Area> areas = null;
		try
		{
			areas = mAreaHelper.getAllEntangledAreas(getData().getArea(re.getId()));
		}
		catch (Throwable t)
		{
			// without entangled areas only the element itself is added
		}
		synchronized (mRenderAboveArtwork)
		{
			mRenderAboveArtwork.add(re);
			if (areas != null)
			{
				for (Area a : areas)
				{
					IRenderElement candidate = getRenderElement(a.getId());
					if(candidate != null)
						mRenderAboveArtwork.add(candidate);
				}
			}
		}
	}

	protected void doNotRenderAboveArtwork(IRenderElement re)
	{
		synchronized (mRenderAboveArtwork)
		{
			// Removes one occurrence of the element, then repeatedly drops drawings without a lead
			// or led by the removed element. The scan restarts after each removal because removing
			// while iterating would throw ConcurrentModificationException.
			mRenderAboveArtwork.remove(re);

			boolean redunantRemoved = false;
			while (true)
			{
				redunantRemoved = false;
				for (IRenderElement er : mRenderAboveArtwork)
				{
					if (!(er instanceof RE_Drawing))
					{
						continue;
					}
					Area a = ((RE_Drawing) er).getLeadArea();
					// drop drawings without a lead area or whose lead is the removed element
					if (a == null || a.getId().equals(re.getId()))
					{
						mRenderAboveArtwork.remove(er);
						redunantRemoved = true;
						break;
					}
				}
				if (!redunantRemoved)
				{
					break;
				}
			}
		}
	}

	/**
	 * Lets the element of the target area be swapped with a dot outside of its group and renders it above the
	 * artwork
	 */
	public void setSwapDiffGroup(String swapSource, String swapTarget, RectF dotRect)
	{
		// An empty target is used only if its area has entangled areas; the target then renders
		// above the artwork and swaps with the dot.
		IRenderElement swapReTarget = getRenderElement(swapTarget);
		if (swapReTarget == null || !(swapReTarget instanceof AbsRenderElement))
		{
			return;
		}

		if (swapReTarget.isEmpty())
		{
			Area a = getData().getArea(swapTarget);
			if(a == null || a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0)
			{
				return;
			}
		}
		doRenderAboveArtwork(swapReTarget);

		swapReTarget.setSwapRenderElement(createSwapRenderElement(swapTarget, dotRect));
	}

	protected ISwapElement createSwapRenderElement(String swapTarget, RectF dotRect)
	{
		// The dot rect is in window coordinates; position goes through the view conversion and
		// size is divided by the view scale. Example: a 40 pixel dot at scale 2 is 20 units wide.
		// Values are computed at every call, so they follow later view changes.
		ISwapElement swapElement = new ISwapElement()
		{
			@Override public float getSwapLeft()
			{
				return convertWindowXToViewX(dotRect.left);
			}

			@Override public float getSwapTop()
			{
				return convertWindowYToViewY(dotRect.top);
			}

			@Override public float getSwapWidth()
			{
				return dotRect.width() / mViewMatrixS;
			}

			@Override public float getSwapHeight()
			{
				return dotRect.height() / mViewMatrixS;
			}

			@Override public float getSwapAlpha()
			{
				// Fully opaque, without rotation, holder, placeholder or inner matrix.
				return 255;
			}

			@Override public Object getSwapHolder()
			{
				return null;
			}

			@Override public float getSwapRotation()
			{
				return 0;
			}

			@Override public boolean isSwapPlaceholderEnabled()
			{
				return false;
			}

			@Override public float[] getInnerMatrix()
			{
				return null;
			}
		};
		return swapElement;
	}

	/**
	 * clears all swap infos for the given element
	 */


	public void clearSwap(String swapSource, String swapTarget, boolean resetAnimations)
	{
		// Elements that are not AbsRenderElement end the call before anything changes; missing
		// elements are allowed. The swapped order from setSwapSameGroup is restored either way.
		IRenderElement swapReSource = getRenderElement(swapSource);

		if (swapReSource != null && !(swapReSource instanceof AbsRenderElement))
		{
			return;
		}
		IRenderElement swapReTarget = null;
		if (swapTarget != null)
		{
			swapReTarget = getRenderElement(swapTarget);
		}
		if (swapReTarget != null && !(swapReTarget instanceof AbsRenderElement))
		{
			return;
		}
		if (mCacheElementsOrderedBackup != null)
		{
			mCacheElementsOrdered = mCacheElementsOrderedBackup;
			mCacheElementsOrderedBackup = null;
		}

		// Without a target only the source's animations are reset and its content-removal
		// animation disabled.
		if (swapReTarget == null)
		{
			if (swapReSource != null)
			{
				((AbsRenderElement) swapReSource).resetAnimations();
				((AbsRenderElement) swapReSource).disableContentRemAnim();
			}
		}
		else
		{
			// An empty target without entangled areas was the hidden one in setSwapSameGroup, so
			// it is made visible again; otherwise the source was hidden and is shown again.
			if (swapReTarget.isEmpty() && mAreaHelper.getFirstEntangledArea(getData().getArea(swapTarget)) == null)
			{

				if (swapReSource != null)
				{
					((AbsRenderElement) swapReSource).clearSwapRenderElement();
					if (resetAnimations)
					{
						((AbsRenderElement) swapReSource).resetAnimations();
					}
				}
				((AbsRenderElement) swapReTarget).clearSwapRenderElement();
				((AbsRenderElement) swapReTarget).setVisible(true);
				((AbsRenderElement) swapReTarget).resetAnimations();
			}
			else
			{

				if (swapReSource != null)
				{
					((AbsRenderElement) swapReSource).clearSwapRenderElement();
					((AbsRenderElement) swapReSource).setVisible(true);
					if (resetAnimations)
					{
						((AbsRenderElement) swapReSource).resetAnimations();
					}
				}
				((AbsRenderElement) swapReTarget).clearSwapRenderElement();
			}
		}
	}

	public void clearSwap(boolean resetAnimations, String... areas)
	{
		// Restores the swapped order, then unlinks, shows and optionally resets every listed
		// element that exists.
		if (mCacheElementsOrderedBackup != null)
		{
			mCacheElementsOrdered = mCacheElementsOrderedBackup;
			mCacheElementsOrderedBackup = null;
		}

		for (String s : areas)
		{
			IRenderElement swapTarget = getRenderElement(s);
			if (swapTarget != null)
			{
				swapTarget.clearSwapRenderElement();
				swapTarget.setVisible(true);
				if (resetAnimations)
				{
					swapTarget.resetAnimations();
				}
			}
		}
	}

	/**
	 * Reset animations
	 */

	public void resetAnimations(String... areaCodes)
	{
		// Every id must have a cached element, since the result is used without a null check.
		for (String s : areaCodes)
		{
			IRenderElement re = getRenderElement(s);
			re.resetAnimations();
		}
	}

	public boolean enableEffectsPreview(String areaId, int pBorderPercent)
	{
		Log.d(getClass(), "enableEffectsPreview " + areaId);
		try
		{
			// The element must be an image element, as it is cast without a check. Under its
			// preparation meta lock a running preparation is cancelled first; enabling the preview
			// and the new preparation run asynchronously, so true means submitted, not done.
			mEffectPreviewRE = null;
			IRenderElement re = getRenderElement(areaId);
			if (re == null)
			{
				return false;
			}
			mEffectPreviewRE = (RE_Image) re;

			TransferableLock lock = mEffectPreviewRE.getPreparationMetaLock();
			lock.lock();
			try
			{
				cancelPreparation(mEffectPreviewRE);

				GCD.submit("enableEffectPreview", () ->
				{
					mEffectPreviewRE.enableEffectsPreview(pBorderPercent);
					prepareRenderElement(mEffectPreviewRE, true, mViewMatrixS);
					return true;
				});
			}
			finally
			{
				lock.unlock();
			}

			return true;
		}
		finally
		{
			Log.d(getClass(), "end enableEffectsPreview" + areaId);
		}

	}

	public void cancelPreparation(IRenderElement re)
	{
		Log.d(getClass(), "Cancelling preparation of " + re.getId());
		// Keeps calling cancelPreparation with 1 ms pauses until it returns false; interrupts are
		// printed and the loop goes on.
		while (true)
		{
			if (!re.cancelPreparation())
			{
				break;
			}
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		Log.d(getClass(), "Cancelled preparation of " + re.getId());
	}

	public boolean disableEffectsPreview(String areaId)
	{
		// Cancels a running preparation under the meta lock before switching the image element
		// back; the element must be an image element.
		mEffectPreviewRE = null;
		IRenderElement re = getRenderElement(areaId);
		if (re == null)
		{
			return false;
		}


		TransferableLock lock = re.getPreparationMetaLock();
		lock.lock();
		try
		{
			cancelPreparation(re);
			return ((RE_Image) re).disableEffectsPreview();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Ignored while no effects preview is active.
	 */
	public void setEffectPreviewSplitterPos(float f)
	{
		if (mEffectPreviewRE != null)
		{
			mEffectPreviewRE.setEffectPreviewSplitPos(f);
		}
	}

	public void updateEffectPreview(List<FilterSettings> filterSettings)
	{
		// Read once into a local because the field can be cleared from another thread between the
		// check and the use.
		RE_Image effectPreviewRE = mEffectPreviewRE;
		if (effectPreviewRE != null)
		{
			updateEffectPreview(effectPreviewRE, filterSettings);
		}
	}

	public void updateBorderPreviewForSelection(BorderSettings borderSettings)
	{
		// Null settings turn the border preview off for every element. A selected area must have a
		// cached element.
		if (borderSettings == null)
		{
			disableBorderPreview();
			return;
		}
		if (mSelectedArea != null)
		{
			synchronized (mCacheElementsLock)
			{
				IRenderElement re = mCacheElements.get(mSelectedArea);
				re.setBorderSettingsPreview(borderSettings);
			}
			if (mListenerOnInvalidated != null)
			{
				mListenerOnInvalidated.onInvalidated();
			}
		}
	}

	public void updateBorderPreviewForAll(BorderSettings borderSettings)
	{
		// Applies the same settings to every cached element and asks for a repaint.
		if (borderSettings == null)
		{
			disableBorderPreview();
			return;
		}
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement re : mCacheElements.values())
			{
				re.setBorderSettingsPreview(borderSettings);
			}
		}
		if (mListenerOnInvalidated != null)
		{
			mListenerOnInvalidated.onInvalidated();
		}
	}

	public void disableBorderPreview()
	{
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement re : mCacheElements.values())
			{
				re.setBorderSettingsPreview(null);
			}
		}
		if (mListenerOnInvalidated != null)
		{
			mListenerOnInvalidated.onInvalidated();
		}
	}

	/**
	 * Enable animations on elements when created on next invalidate (will get cleared after one
	 * invalidate)
	 */
	public void enableCreateAnimations()
	{
		mEnableCreateAnim = true;
	}

	/**
	 * Disables animations on elements when created
	 */
	public void disableCreateAnimations()
	{
		mEnableCreateAnim = false;
	}

	/**
	 * Enable animations on elements when destroyed on next invalidate (will get cleared after one
	 * invalidate)
	 */
	public void enableDestroyAnimations()
	{
		mEnableDestroyAnim = true;
	}

	/**
	 * One-shot: assemble switches the cache back on after a pass with no new content.
	 */
	public void disablePrepareCacheInNextDraw()
	{
		mUsePrepareCache = false;
	}

	/**
	 * This will delay the jobs preparing the high res of the renderelements
	 */

	public void setDelayHighResJobs(boolean delayJobs)
	{
		mDelayHighRes = delayJobs;
	}

	public void lockPreparation(String areaId)
	{
		IRenderElement renderElement = null;
		synchronized (mCacheElementsLock)
		{
			renderElement = mCacheElements.get(areaId);
		}
		if (renderElement == null)
		{
			return;
		}
		renderElement.lockPreparation();
		PreparationLock lock = new PreparationLock();
		lock.lockingThread = Thread.currentThread();
		lock.renderElement = renderElement;
		synchronized (mPrepLockedElements)
		{
			mPrepLockedElements.add(lock);
		}
	}

	static class PreparationLock
	{
		Thread         lockingThread;
		IRenderElement renderElement;
	}

	/**
	 * call unlockPreparation from same thread as lockPreparation was called
	 */

	public void unlockPreparation(String areaId)
	{
		synchronized (mPrepLockedElements)
		{
			// Searches from the newest entry, so nested locks of the same element on one thread
			// are released in reverse order.
			for (int i = mPrepLockedElements.size() - 1; i >= 0; i--)
			{
				PreparationLock lock = mPrepLockedElements.get(i);
				if (lock.renderElement.getId()
						.equals(areaId) && lock.lockingThread.equals(Thread.currentThread()))
				{
					mPrepLockedElements.remove(i);
					lock.renderElement.unlockPreparation();
					return;
				}
			}
		}


		// Logs with a new Throwable to record the caller's stack when no matching entry exists.
		Log.e(getClass(), "No locking entry found! This is likely a state-error!", new Throwable());
	}

	public void forceInvalidateDataSource(String dataSourceId)
	{
		// Snapshots the elements so the new preparations are queued without holding the lock.
		ArrayList<IRenderElement> cachedElements = new ArrayList<>(128);
		synchronized (mCacheElementsLock)
		{
			cachedElements.addAll(mCacheElements.values());
		}
		for (IRenderElement re : cachedElements)
		{
			if (!(re instanceof RE_Image))
			{
				continue;
			}
			RE_Image imageRe = (RE_Image) re;
			Id file = imageRe.getFile();
			if (file == null)
			{
				continue;
			}
			// Images from that data source drop their prepare cache entry and high-resolution
			// result and are prepared again without the cache.
			if (dataSourceId.equals(file.getDataSourceId()))
			{
				imageRe.removeFromPrepareCache();
				imageRe.clearHighRes();
				prepareRenderElement(re, false, mViewMatrixS);
			}
		}
	}

	public void setDelayLowRes(boolean b)
	{
		// Each true must be paired with one false; the count reaches zero only when every delay is
		// lifted, and then all waiting preparation jobs are woken.
		if (b)
		{
			mDelayLowRes.incrementAndGet();
		}
		else
		{
			synchronized (mDelayLowRes)
			{
				if (mDelayLowRes.decrementAndGet() == 0)
				{
					mDelayLowRes.notifyAll();
				}
			}
		}
	}

	public void setEmptyPlaceholdersEnabled(boolean empty)
	{
		// No-op when unchanged; otherwise the setting is pushed to every cached element.
		if (empty == mEmptyPlaceholdersEnabled)
		{
			return;
		}
		synchronized (mCacheElementsLock)
		{
			mEmptyPlaceholdersEnabled = empty;
			for (IRenderElement re : mCacheElements.values())
			{
				applySpecificSettings(re);
			}
		}
	}

	protected void applySpecificSettings(IRenderElement re)
	{
		// Content animation is always switched off for AbsRenderElement, both for new elements and
		// when settings are reapplied.
		re.setDrawEmptyPlaceholders(mEmptyPlaceholdersEnabled);
		re.setDrawEmptyBorders(mEmptyBordersEnabled);
		if (re instanceof AbsRenderElement)
		{
			((AbsRenderElement) re).setEnableContentAnim(false);
		}
	}

	/**
	 * Area infos are not used by this engine.
	 */
	@Override public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info)
	{

	}

	@Override public void remAreaInfo(String id)
	{

	}

	@Override public void clearAreaInfos()
	{

	}

	@Override
	public void updateEntangledAreas(String areaId)
	{
		// Unknown ids do nothing.
		IRenderElement re = null;
		synchronized (mCacheElements)
		{
			re = mCacheElements.get(areaId);
		}
		if (re != null)
		{
			re.updateEntangledAreas();
		}
	}

	public void setIgnoreLoadingElements(boolean ignoreLoadingElements)
	{
		mIgnoreLoadingElements = ignoreLoadingElements;
	}

	/**
	 * Apply settings which aren't stored in project-model but in the renderengine like the content-animation(-
	 * enabled).
	 * Settings will get automatically applied if an element gets added to the renderengine
	 */

	public void reapplySpecificSettings()
	{
		synchronized (mCacheElementsLock)
		{
			for (IRenderElement e : mCacheElements.values())
			{
				applySpecificSettings(e);
			}
		}
	}

	/**
	 * Forces the render element of the given area to update itself
	 */
	public void forceUpdate(String areaId)
	{
		IRenderElement re = null;
		synchronized (mCacheElementsLock)
		{
			re = mCacheElements.get(areaId);
		}
		if (re instanceof AbsRenderElement)
		{
			((AbsRenderElement) re).setForceUpdate(true);
		}
	}

	public boolean isEmptyBordersEnabled()
	{
		return mEmptyBordersEnabled;
	}

	/**
	 * Unlike empty placeholders, not pushed to existing elements; it reaches them through
	 * applySpecificSettings, for example reapplySpecificSettings.
	 */
	public void setEmptyBordersEnabled(boolean empty)
	{
		mEmptyBordersEnabled = empty;
	}

	/**
	 * can be overwritten by subclass to trigger something
	 */
	protected void onPreparedElement(IRenderElement re)
	{
	}
}
