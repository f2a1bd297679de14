package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.util.concurrent.locks.ReentrantLock;

import std.concurrent.TransferableLock;

/**
 * Base of the editor's render elements: one area object, drawn at its place on the page (moved to
 * its left/top, rotated about its centre). The content is prepared first (see {@link #prepare});
 * until then only the placeholder is drawn. The element also serves as the swap source of another
 * element while two areas exchange their content.
 */
public abstract class AbsRenderElement<T extends RObject> implements IRenderElement, ISwapElement
{
	public enum State
	{
		CREATED,
		PREPARING,
		RENDER_READY
	}

	protected final IGraphics mGraphics;
	private volatile T mObject;
	protected final ImageCache mRenderCache;

	protected final TransferableLock mPrepMLock = new TransferableLock();
	private final ReentrantLock mPrepLock = new ReentrantLock();

	protected volatile State mState = State.CREATED;
	protected ISwapElement mSwapRenderElement;

	private int mRenderOrder;
	private int mLastRenderedKey;
	private boolean mForceUpdate;
	private boolean mVisible = true;
	private boolean mDestroyed;
	private boolean mWarning;
	private Throwable mError;
	private boolean mDrawEmptyPlaceholders = true;
	private boolean mForceDrawLoadingPlaceholder;
	private boolean mForceDrawEmptyPlaceholder;
	private DrawOnTopMode mDrawOnTop = DrawOnTopMode.MODE_NONE;

	protected AbsRenderElement(IGraphics graphics, ImageCache renderCache, T object)
	{
		mGraphics = graphics;
		mRenderCache = renderCache;
		mObject = object;
	}

	public T getObject()
	{
		return mObject;
	}

	/**
	 * Takes the area's new state (converted again after an edit); the content is prepared again
	 * and drawn anew.
	 */
	@SuppressWarnings("unchecked")
	public void updateRenderObject(RObject object)
	{
		mObject = (T) object;
		mForceUpdate = true;
		mState = State.CREATED;
	}

	/**
	 * Content animations are not drawn by this engine (elements change at once): nothing to switch.
	 */
	public void setEnableContentAnim(boolean enabled)
	{
	}

	/**
	 * Keeps an emptied area from showing its placeholder while its content animates out; without
	 * content animations the placeholder shows at once, so there is nothing to hold back.
	 */
	public void disableShowEmptyPlaceholderTillAnimStops()
	{
	}

	/**
	 * Elements draw on the engine's threads; there is no draw executor of their own to stop.
	 */
	public static void shutdownDrawExecutor()
	{
	}

	public State getState()
	{
		return mState;
	}

	public void setForceUpdate(boolean forceUpdate)
	{
		mForceUpdate = forceUpdate;
	}

	protected float getWidth()
	{
		return mObject.getWidth();
	}

	protected float getHeight()
	{
		return mObject.getHeight();
	}

	/** A key of what is drawn: changes when the area's place or size changes. */
	protected int getRenderKey()
	{
		final int prime = 37;
		int result = 17;
		result = prime * result + Float.floatToIntBits(mObject.getWidth());
		result = prime * result + Float.floatToIntBits(mObject.getHeight());
		result = prime * result + Float.floatToIntBits(mObject.getRotation());
		return result;
	}

	/** A key of what is prepared: changes when the prepared content must be made again. */
	protected Integer getPrepareKey(boolean pDraftMode, float pScale)
	{
		return 31 * getRenderKey() + (pDraftMode ? 1 : 0);
	}

	/** Draws the prepared content, the canvas in pixels with 0,0 at the area's top left. */
	protected abstract void renderClipped(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception;

	/** Draws the content when it is ready; by default {@link #renderClipped}. */
	protected void renderContent(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		renderClipped(canvas, scale, contentCacheContentHashCode);
	}

	/** Draws the placeholder of an empty area of surX x surY pixels. */
	protected abstract void drawPlaceholderEmpty(ICanvas canvas, float surX, float surY, float scale);

	protected abstract boolean isBufferingNeeded();

	protected void onSetSwapRenderElement(ISwapElement prevElem)
	{
		mSwapRenderElement = prevElem;
	}

	@Override
	public String getId()
	{
		return mObject.getId();
	}

	@Override
	public void updateEntangledAreas()
	{
	}

	@Override
	public boolean isEmpty()
	{
		return mObject.isEmpty();
	}

	@Override
	public void invalidateBuffer(float scale) throws Exception
	{
		mLastRenderedKey = 0;
	}

	@Override
	public boolean isBufferInvalidateNeeded()
	{
		return isBufferingNeeded() && (mForceUpdate || mLastRenderedKey != getRenderKey());
	}

	@Override
	public void setProjectOrientation(UtilWDYPPM.Orientation o)
	{
	}

	@Override
	public void setDrawingOnTop(DrawOnTopMode mode)
	{
		mDrawOnTop = mode;
	}

	@Override
	public boolean isPreparing()
	{
		return mState == State.PREPARING;
	}

	@Override
	public void renderPreview(ICanvas canvas, float scale, float alpha, boolean hideDecobackMisc)
	{
		try
		{
			render(canvas, scale, RenderMode.PREVIEW);
		}
		catch (Exception e)
		{
			mError = e;
		}
	}

	@Override
	public boolean render(ICanvas canvas, float scale, RenderMode renderMode) throws Exception
	{
		if (mDestroyed || !mVisible)
		{
			return false;
		}
		final float w = getWidth();
		final float h = getHeight();
		canvas.save();
		try
		{
			canvas.translate(mObject.getLeft(), mObject.getTop());
			canvas.rotate(mObject.getRotation(), w / 2f, h / 2f);
			if (renderMode != RenderMode.RENDER_AS_OVERLAY)
			{
				canvas.clipRect(0, 0, w, h);
			}
			// from area units to pixels
			canvas.scale(1f / scale, 1f / scale);
			if (isEmpty() || mForceDrawEmptyPlaceholder)
			{
				if (mDrawEmptyPlaceholders)
				{
					drawPlaceholderEmpty(canvas, w * scale, h * scale, scale);
				}
				return false;
			}
			if (mState != State.RENDER_READY || mForceDrawLoadingPlaceholder)
			{
				return false;
			}
			final int key = getRenderKey();
			renderContent(canvas, scale, key);
			final boolean changed = mForceUpdate || key != mLastRenderedKey;
			mLastRenderedKey = key;
			mForceUpdate = false;
			return changed;
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op op)
	{
		canvas.clipRect(mObject.getLeft(), mObject.getTop(), mObject.getLeft() + getWidth(),
				mObject.getTop() + getHeight(), op);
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
		mDestroyed = true;
	}

	@Override
	public boolean isDestroyingOrDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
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
	public void setVisible(boolean pVisible)
	{
		mVisible = pVisible;
	}

	@Override
	public void setSwapRenderElement(ISwapElement pSwapRenderElement)
	{
		onSetSwapRenderElement(pSwapRenderElement);
	}

	@Override
	public void clearSwapRenderElement()
	{
		mSwapRenderElement = null;
	}

	@Override
	public void setToError()
	{
		if (mError == null)
		{
			mError = new IllegalStateException("render element " + getId() + " failed");
		}
	}

	@Override
	public void setToWarning()
	{
		mWarning = true;
	}

	@Override
	public void resetErrorAndWarning()
	{
		mError = null;
		mWarning = false;
	}

	@Override
	public boolean isError()
	{
		return mError != null;
	}

	@Override
	public boolean isWarning()
	{
		return mWarning;
	}

	@Override
	public Throwable getError()
	{
		return mError;
	}

	protected void setError(Throwable t)
	{
		mError = t;
	}

	@Override
	public boolean tryLockPreparation()
	{
		return mPrepLock.tryLock();
	}

	@Override
	public void lockPreparation()
	{
		mPrepLock.lock();
	}

	@Override
	public void unlockPreparation()
	{
		mPrepLock.unlock();
	}

	@Override
	public void lockPreparationInterruptibly() throws InterruptedException
	{
		mPrepLock.lockInterruptibly();
	}

	@Override
	public void setForceHighRes(boolean val)
	{
	}

	@Override
	public void setForceDrawLoadingPlaceholder(boolean val)
	{
		mForceDrawLoadingPlaceholder = val;
	}

	@Override
	public boolean isForceDrawLoadingPlaceholder()
	{
		return mForceDrawLoadingPlaceholder;
	}

	@Override
	public void setForceDrawEmptyPlaceholder(boolean val)
	{
		mForceDrawEmptyPlaceholder = val;
	}

	@Override
	public void setDrawEmptyBorders(boolean drawEmptyBorders)
	{
	}

	@Override
	public void setDrawEmptyPlaceholders(boolean drawEmptyPlaceholders)
	{
		mDrawEmptyPlaceholders = drawEmptyPlaceholders;
	}

	@Override
	public void setBorderSettingsPreview(BorderSettings customBorderSettingsPreview)
	{
	}

	// ISwapElement: this element as seen by the element it swaps with

	@Override
	public float getSwapAlpha()
	{
		return 1f;
	}

	@Override
	public float getSwapLeft()
	{
		return mObject.getLeft();
	}

	@Override
	public float getSwapTop()
	{
		return mObject.getTop();
	}

	@Override
	public float getSwapWidth()
	{
		return getWidth();
	}

	@Override
	public float getSwapHeight()
	{
		return getHeight();
	}

	@Override
	public float getSwapRotation()
	{
		return mObject.getRotation();
	}

	@Override
	public Object getSwapHolder()
	{
		return mObject;
	}

	@Override
	public boolean isSwapPlaceholderEnabled()
	{
		return mDrawEmptyPlaceholders;
	}

	@Override
	public float[] getInnerMatrix()
	{
		return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
	}
}
