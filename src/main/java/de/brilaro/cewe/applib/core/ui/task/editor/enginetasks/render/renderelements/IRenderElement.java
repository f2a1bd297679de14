package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;

import std.concurrent.TransferableLock;

/**
 * One drawable area of the editor's page: prepared (loaded, buffered) off the UI thread and then
 * rendered onto the page canvas by the project render engine.
 */
public interface IRenderElement
{
	/** How {@link #render} draws the element. */
	enum RenderMode
	{
		/** Drawn clipped to the area, the normal page rendering. */
		RENDER_CLIPPED,
		/** Drawn over the page, unclipped (the selected area while it is edited). */
		RENDER_AS_OVERLAY,
		/** Drawn as a small preview. */
		PREVIEW
	}

	/** Whether the element is currently drawn once more on top of the page (highlighted). */
	enum DrawOnTopMode
	{
		MODE_NONE,
		MODE_DRAW
	}

	String getId();

	void updateEntangledAreas();

	boolean isEmpty();

	void invalidateBuffer(float scale) throws Exception;

	boolean isBufferInvalidateNeeded();

	boolean isPrepareNeeded(float scale);

	void setProjectOrientation(UtilWDYPPM.Orientation o);

	void setDrawingOnTop(DrawOnTopMode mode);

	boolean isPreparing();

	void prepare(float pScale, boolean pForceNow) throws IOException;

	void renderPreview(ICanvas canvas, float scale, float alpha, boolean hideDecobackMisc);

	/** @return true when something new (changed content) was drawn. */
	boolean render(ICanvas canvas, float scale, RenderMode renderMode) throws Exception;

	void addClipRect(ICanvas canvas, IRegion.Op op);

	void disableContentRemAnim();

	void disableContentSetAnim();

	boolean cancelPreparation();

	void resetAnimations();

	void setAnimationsEnabled(boolean pVal);

	void enableCreateAnim();

	void enableDestroyAnim();

	void destroy();

	boolean isDestroyingOrDestroyed();

	boolean isDestroyed();

	void setRenderOrder(int pRenderOrder);

	int getRenderOrder();

	TransferableLock getPreparationMetaLock();

	float getPreviewAspectRatio();

	void setVisible(boolean pVisible);

	void setSwapRenderElement(ISwapElement pSwapRenderElement);

	void clearSwapRenderElement();

	void setToError();

	void setToWarning();

	void resetErrorAndWarning();

	boolean isError();

	boolean isWarning();

	Throwable getError();

	boolean tryLockPreparation();

	void lockPreparation();

	void unlockPreparation();

	void lockPreparationInterruptibly() throws InterruptedException;

	boolean isHighResNeeded(float scale);

	boolean isHighResReady(float scale);

	void renderHighRes(float scale) throws Exception;

	boolean isRenderBufferTransparent();

	void setForceHighRes(boolean val);

	void setForceDrawLoadingPlaceholder(boolean val);

	boolean isForceDrawLoadingPlaceholder();

	void setForceDrawEmptyPlaceholder(boolean val);

	void setDrawEmptyBorders(boolean drawEmptyBorders);

	void setDrawEmptyPlaceholders(boolean drawEmptyPlaceholders);

	void setBorderSettingsPreview(BorderSettings customBorderSettingsPreview);
}
