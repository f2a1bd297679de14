package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * A text area of the editor: its HTML markup is laid out and painted into a buffer bitmap when
 * prepared, and the buffer is drawn scaled onto the page. The parsed markup is shared through the
 * engine's cache, keyed by its MD5. An empty text area shows the two hint lines instead. With
 * fixed max resolution the buffer is made once at the pinned resolution; otherwise at the
 * scale it is prepared for.
 */
public class RE_Html extends AbsRenderElement<RHTML>
{
	private final HashMap<String, Document> mCacheHTML;
	private final String mEmptyStringText;
	private final String mEmptyStringSignature;
	private final boolean mFixedMaxResText;

	private IBitmap mBuffer;
	private Integer mBufferKey;

	public RE_Html(IGraphics graphics, ImageCache renderCache, RHTML object, HashMap<String, Document> cacheHTML,
			String emptyStringText, String emptyStringSignature, CWProject<?> project, boolean fixedMaxResText)
	{
		super(graphics, renderCache, object);
		mCacheHTML = cacheHTML;
		mEmptyStringText = emptyStringText;
		mEmptyStringSignature = emptyStringSignature;
		mFixedMaxResText = fixedMaxResText;
	}

	private float getBufferScale(float scale)
	{
		if (mFixedMaxResText)
		{
			return AbsRenderElementPinned.MAX_RES_PINNED / Math.max(getWidth(), getHeight());
		}
		return scale;
	}

	@Override
	protected int getRenderKey()
	{
		int result = super.getRenderKey();
		if (!isEmpty())
		{
			result = 37 * result + getObject().getMarkup().hashCode();
			result = 37 * result + getObject().getBackgroundColor();
		}
		return result;
	}

	@Override
	protected Integer getPrepareKey(boolean pDraftMode, float pScale)
	{
		return 37 * super.getPrepareKey(pDraftMode, pScale) + Float.floatToIntBits(getBufferScale(pScale));
	}

	@Override
	public boolean isPrepareNeeded(float scale)
	{
		return !isEmpty() && !isDestroyed() && (mBuffer == null || !getPrepareKey(false, scale).equals(mBufferKey));
	}

	@Override
	public void prepare(float pScale, boolean pForceNow) throws IOException
	{
		if (isEmpty() || isDestroyed())
		{
			return;
		}
		lockPreparation();
		try
		{
			final Integer key = getPrepareKey(false, pScale);
			if (mBuffer != null && key.equals(mBufferKey))
			{
				return;
			}
			final float bufferScale = getBufferScale(pScale);
			final String cacheKey = "html:" + key;
			IBitmap bmp = mRenderCache == null ? null : mRenderCache.get(cacheKey);
			if (bmp == null)
			{
				bmp = mGraphics.createBitmap(Math.max(1, Math.round(getWidth() * bufferScale)),
						Math.max(1, Math.round(getHeight() * bufferScale)));
				paintHtml(mGraphics.createCanvas(bmp), bufferScale);
				if (mRenderCache != null)
				{
					mRenderCache.put(cacheKey, bmp);
				}
			}
			mBuffer = bmp;
			mBufferKey = key;
			resetErrorAndWarning();
			mState = State.RENDER_READY;
		}
		catch (IOException e)
		{
			setError(e);
			throw e;
		}
		catch (Exception e)
		{
			setError(e);
			throw new IOException(e);
		}
		finally
		{
			unlockPreparation();
		}
	}

	private void paintHtml(ICanvas canvas, float scale) throws Exception
	{
		final String markup = getObject().getMarkup();
		final String hash = UtilHash.getMD5(markup);
		Document doc;
		synchronized (mCacheHTML)
		{
			doc = mCacheHTML.get(hash);
			if (doc == null)
			{
				doc = XMLHelper.load(markup);
				mCacheHTML.put(hash, doc);
			}
		}
		final HTMLEngine engine = new HTMLEngine(mGraphics);
		engine.buildRenderTree(doc);
		engine.layoutRenderTree(getWidth(), getHeight());
		canvas.save();
		try
		{
			canvas.scale(scale, scale);
			final int backgroundColor = getObject().getBackgroundColor();
			if (Color.alpha(backgroundColor) > 0)
			{
				canvas.drawColor(backgroundColor);
			}
			engine.paintRenderTree(canvas);
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int contentCacheContentHashCode) throws Exception
	{
		final float sx = getWidth() * scale / mBuffer.getWidth();
		final float sy = getHeight() * scale / mBuffer.getHeight();
		final IPaint p = canvas.getGraphics().createPaint();
		p.setFilterBitmap(true);
		canvas.save();
		try
		{
			canvas.scale(sx, sy);
			canvas.drawBitmap(mBuffer, 0, 0, p);
		}
		finally
		{
			canvas.restore();
		}
	}

	/** The two hint lines, centred in the area. */
	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float surX, float surY, float scale)
	{
		final IPaint p = canvas.getGraphics().createPaint();
		p.setAntiAlias(true);
		p.setColor(0xFF9E9E9E);
		final float textSize = Math.max(1f, Math.min(surY / 4f, surX / 12f));
		p.setTextSize(textSize);
		final float y1 = surY / 2f - textSize * 0.2f;
		final float y2 = surY / 2f + textSize * 1.1f;
		if (mEmptyStringText != null)
		{
			canvas.drawText(mEmptyStringText, (surX - p.measureText(mEmptyStringText)) / 2f, y1, p);
		}
		if (mEmptyStringSignature != null)
		{
			canvas.drawText(mEmptyStringSignature, (surX - p.measureText(mEmptyStringSignature)) / 2f, y2, p);
		}
	}

	@Override
	protected boolean isBufferingNeeded()
	{
		return true;
	}

	@Override
	public float getPreviewAspectRatio()
	{
		return getWidth() / getHeight();
	}

	/** The buffer is made again for a new scale through {@link #prepare}: no separate high-res pass. */
	@Override
	public boolean isHighResNeeded(float scale)
	{
		return false;
	}

	@Override
	public boolean isHighResReady(float scale)
	{
		return true;
	}

	@Override
	public void renderHighRes(float scale) throws Exception
	{
	}

	@Override
	public boolean isRenderBufferTransparent()
	{
		return Color.alpha(getObject().getBackgroundColor()) < 255;
	}

	@Override
	public void destroy()
	{
		super.destroy();
		mBuffer = null;
	}
}
