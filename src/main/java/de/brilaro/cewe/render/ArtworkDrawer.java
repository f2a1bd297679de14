package de.brilaro.cewe.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.io.IOException;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import java.io.InputStream;

/**
 * The plain product artwork, and the base of the products' own: a drop shadow left and right of
 * the page, and the clipping of everything drawn outside the page (covered with the editor's
 * background colour, or left transparent). The artwork images are loaded from the class path
 * next to this class.
 */
public class ArtworkDrawer implements IArtworkDrawer {

	static {
		// the photos' effects are drawn by the filters registered by their ids
		com.brilaro.wdg.filter.effects.Effects.registerAll();
	}

	/** Colour around the page when clipping with {@link ClippingMode#SOLID_COLOR}. */
	public static final int COLOR_CLIPPING = 0xFFE6E6E6;

	protected final IGraphics mGraphics;
	protected final CWResources mResources;
	protected final float mScreenToDevicePix;

	/** The drop shadows drawn beside the page; their widths are the default side paddings. */
	protected final IBitmap mBmpShadowLeft_Center;
	protected final IBitmap mBmpShadowRight_Center;

	private ClippingMode mClippingMode = ClippingMode.TRANSPARENT;
	private final IPaint mPaintClipping;
	/** The solid clipping colour, also the background products draw their artwork frames with. */
	protected final IPaint mPaintBackgroundSolid;
	private final UtilCanvas.Tileable mShadowTiles = new UtilCanvas.Tileable();

	public ArtworkDrawer(IGraphics graphics, CWResources resources, float screenToDevicePix) {
		mGraphics = graphics;
		mResources = resources;
		mScreenToDevicePix = screenToDevicePix;
		mBmpShadowLeft_Center = decode("prj_shadow_left_center.png");
		mBmpShadowRight_Center = decode("prj_shadow_right_center.png");
		mPaintClipping = graphics.createPaint();
		mPaintClipping.setColor(COLOR_CLIPPING);
		mPaintClipping.setStyle(IPaint.Style.FILL);
		mPaintBackgroundSolid = mPaintClipping;
	}

	/** The app's drawables, where artworks the class path lacks are looked up by name. */
	private static volatile DataSource sAppResources;

	/**
	 * Lets artworks come from the app's drawables (id "androidres:/drawable/&lt;name without extension&gt;").
	 */
	public static void setAppResources(DataSource appResources) {
		sAppResources = appResources;
	}

	/**
	 * Decodes an artwork image shipped beside this class, else the app's drawable of that name.
	 */
	protected IBitmap decode(String name) {
		try (InputStream in = ArtworkDrawer.class.getResourceAsStream(name)) {
			DataSource app = sAppResources;
			if (in == null && app != null) {
				String res = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				Result<IBitmap, DSErr> r = app.execute(DataSource.IsolationLevel.None,
						tx -> tx.read(Id.create(app.getId(), "drawable", res), s -> Result.ok(mGraphics.decodeStream(s))));
				if (r.isOk()) {
					return r.get();
				}
			}
			if (in == null) {
				throw new IllegalStateException("missing artwork " + name);
			}
			return mGraphics.decodeStream(in);
		} catch (IOException e) {
			throw new IllegalStateException("unreadable artwork " + name, e);
		}
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop,
							   float viewPortRight, float viewPortBottom) {
		if (mClippingMode == ClippingMode.SOLID_COLOR) {
			canvas.drawRect(viewPortLeft, viewPortTop, viewPortRight, viewPortBottom, mPaintClipping);
		}
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop,
							   float viewPortRight, float viewPortBottom) {
		drawClipping(canvas, dstPos, viewPortLeft, viewPortTop, viewPortRight, viewPortBottom);
		drawShadows(canvas, 0, 0, (int) dstPos.left, (int) dstPos.top, (int) dstPos.right, (int) dstPos.bottom);
	}

	/**
	 * Covers what lies outside the page within the viewport (in SOLID_COLOR mode), so content
	 * reaching over the page's edge does not show.
	 */
	protected void drawClipping(ICanvas canvas, RectF page, float viewPortLeft, float viewPortTop, float viewPortRight,
								float viewPortBottom) {
		if (mClippingMode != ClippingMode.SOLID_COLOR) {
			return;
		}
		canvas.drawRect(viewPortLeft, viewPortTop, viewPortRight, page.top, mPaintClipping);
		canvas.drawRect(viewPortLeft, page.bottom, viewPortRight, viewPortBottom, mPaintClipping);
		canvas.drawRect(viewPortLeft, page.top, page.left, page.bottom, mPaintClipping);
		canvas.drawRect(page.right, page.top, viewPortRight, page.bottom, mPaintClipping);
	}

	/**
	 * Draws the drop shadows outside the page's left and right edges, moved out by the widths of
	 * what the product draws beside the page (e.g. a book's page edges).
	 */
	protected void drawShadows(ICanvas canvas, int borderLeft, int borderRight, int left, int top, int right, int bottom) {
		int l = left - borderLeft;
		mShadowTiles.stretchHorTileVerExactly(mBmpShadowLeft_Center, canvas, l - mBmpShadowLeft_Center.getWidth(), top, l,
				bottom, null);
		int r = right + borderRight;
		mShadowTiles.stretchHorTileVerExactly(mBmpShadowRight_Center, canvas, r, top,
				r + mBmpShadowRight_Center.getWidth(), bottom, null);
	}

	@Override
	public int getPaddingLeft() {
		return mBmpShadowLeft_Center.getWidth();
	}

	@Override
	public int getPaddingTop() {
		return 0;
	}

	@Override
	public int getPaddingRight() {
		return mBmpShadowRight_Center.getWidth();
	}

	@Override
	public int getPaddingBottom() {
		return 0;
	}

	@Override
	public void setProjectGroup(GroupId groupId, int pageType) {
	}

	@Override
	public void setClippingMode(ClippingMode clippingMode) {
		mClippingMode = clippingMode;
	}

	public ClippingMode getClippingMode() {
		return mClippingMode;
	}
}
