/*
 * Renders a row of 16 binding rings along the top of a desk planner cover into an offscreen bitmap
 * once, then stamps it over the page on each draw. updateFoldingRect sizes both bitmaps from the
 * cover's bleed and cut planes and the scale. It sets the bitmaps and source rects that
 * drawForeground and drawBackground read, so it must run before either draw call; the constructor
 * runs it. Both draw methods move the destination's top-left corner by the unscaled xShift and
 * yShift, so the margin built into the bitmaps lands outside the page.
 */
package de.brilaro.cewe.calendar.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.NotYetImplementedException;

public class ArtworkDrawerDeskplanner extends ArtworkDrawer {

	/**
	 * Unscaled margin above the page; bitmap height, the top band, hole row y and the draw offset
	 * all derive from it.
	 */
	private int yShift = 130;

	/**
	 * Unscaled margin left of the page; used in bitmap width, hole x positions, the left band and
	 * the draw offset.
	 */
	private int xShift = 100;

	private int targetHeight;

	private int targetWidth;

	private IBitmap mBmpForeground;

	private com.brilaro.wdg.Rect mBmpForegroundRectSrc;

	private CalendarEditor mEditor;

	private IBitmap mBmpFoldBackground;

	private com.brilaro.wdg.Rect mBmpBackgroundRectSrc;

	public ArtworkDrawerDeskplanner(IGraphics graphics, CWResources resources, float scale, CalendarEditor editor) {
		super(graphics, resources, scale);
		// Solid-colour clipping is what drawForeground paints through drawClipping before laying
		// the ring bitmap on top.
		setClippingMode(IArtworkDrawer.ClippingMode.SOLID_COLOR);
		mEditor = editor;
		// mEditor must be set first, because the plane sizes are read from the editor's document.
		updateFoldingRect(graphics, scale);
	}

	/**
	 * Each call creates new bitmaps and source rects from the current cover planes and scale,
	 * replacing the previous ones.
	 */
	public void updateFoldingRect(IGraphics graphics, float scale) {
		Plane planeBleed = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed);
		Plane planeCut = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut);

		de.brilaro.cewe.wdyppm.v1.Rect rectBleed = planeBleed.getInset();
		de.brilaro.cewe.wdyppm.v1.Rect rectCut = planeCut.getInset();

		float wBleed = rectBleed.getWidth();
		float hBleed = rectBleed.getHeight();

		// Half the bleed margin on one side; yCut comes from the widths and xCut from the heights,
		// e.g. bleed 1020 wide and cut 1000 wide give yCut 10.
		float yCut = (rectBleed.getWidth() - rectCut.getWidth()) / 2f;
		float xCut = (rectBleed.getHeight() - rectCut.getHeight()) / 2f;

		float holeGap = xCut;
		// Unscaled y of the top edge of every hole circle: with xCut 10 this is 5 + 130 + 12 =
		// 147.
		float yHolesPos = holeGap / 2 + yShift + 12;

		// Gap between neighbouring holes grows with page width: a 1020 wide bleed gives 1020 / 34
		// = 30.
		float sizeHole = wBleed / 34;

		int standardHolesShift = 2;

		// Starts at -1 because each loop increments it before use, so the first hole gets index 0.
		int holeCount = -1;
		int holesShiftWidth = xShift;
		try {
			this.targetWidth = (int) (wBleed * scale);
			this.targetHeight = (int) (hBleed * scale);


			float hole_width = 40 * scale;

			// Used as a y coordinate: the top of every hole circle.
			float hole_xCutL_pos = yHolesPos * scale;

			float hole_height = 80 * scale;
			float hole_yGap = sizeHole * scale;

			float hole_extra_xCutL = yCut * scale;
			float hole_extra_yGap = xCut * scale;

			// Bitmaps are wider than the page by (xShift - 2) * scale and taller by the ring
			// height; at scale 1 with a 1020 wide bleed the width is 1020 + 98 = 1118.
			mBmpBackgroundRectSrc = new com.brilaro.wdg.Rect(0, 0, targetWidth + (int) ((holesShiftWidth - standardHolesShift) * scale), targetHeight + (int) hole_height);
			mBmpForegroundRectSrc = new com.brilaro.wdg.Rect(0, 0, targetWidth + (int) ((holesShiftWidth - standardHolesShift) * scale), targetHeight + (int) hole_height);

			// Height is taken from the background rect; both rects are built identically, so the
			// two bitmaps have the same size.
			mBmpForeground = graphics.createBitmap(mBmpForegroundRectSrc.right, mBmpBackgroundRectSrc.bottom);
			mBmpFoldBackground = graphics.createBitmap(mBmpBackgroundRectSrc.right, mBmpBackgroundRectSrc.bottom);

			ICanvas canvas = graphics.createCanvas(mBmpForeground);

			float small = 6 * scale;
			float big = 8 * scale;

			IPaint mPaintFill = graphics.createPaint();
			mPaintFill.setColor(0xffcccccc);
			mPaintFill.setStyle(IPaint.Style.FILL);
			mPaintFill.setStrokeWidth(big);
			mPaintFill.setAntiAlias(true);

			IPaint mPaintBlack = graphics.createPaint();
			mPaintBlack.setColor(0xff444444);
			mPaintBlack.setStyle(IPaint.Style.STROKE);
			mPaintBlack.setStrokeWidth(big);
			mPaintBlack.setAntiAlias(true);

			IPaint mPaintLightArc = graphics.createPaint();
			mPaintLightArc.setColor(0xffffffff);
			mPaintLightArc.setStyle(IPaint.Style.STROKE);
			mPaintLightArc.setStrokeWidth(small);
			mPaintLightArc.setAntiAlias(true);
			mPaintLightArc.setFilterBitmap(true);

			IPaint mPaintLightArc2 = graphics.createPaint();
			mPaintLightArc2.setColor(0xff000000);
			mPaintLightArc2.setStyle(IPaint.Style.STROKE);
			mPaintLightArc2.setStrokeWidth(small);
			mPaintLightArc2.setAntiAlias(true);
			mPaintLightArc2.setFilterBitmap(true);

			// Four solid bands cover the margin around the page: top and left reach just short of
			// yShift and xShift plus one bleed margin, bottom and right are one bleed margin
			// thick.
			canvas.drawRect(0, 0, mBmpForeground.getWidth(), (yShift - 10) * scale + hole_extra_yGap, mPaintBackgroundSolid);

			canvas.drawRect(0, 0, (xShift - 4) * scale + hole_extra_xCutL, mBmpForeground.getHeight(), mPaintBackgroundSolid);

			canvas.drawRect(0, mBmpForeground.getHeight() - hole_extra_yGap, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);
			canvas.drawRect(mBmpForeground.getWidth() - hole_extra_xCutL, 0, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);

			IPath arcPath = graphics.createPath();

			// Back halves of the rings: each of the two wires starts above the hole, bulges left
			// of it and ends at the hole's lower edge, stroked thin in black.
			for (int i = 0; i < 16; i++) {
				holeCount++;
				int hole_xPos = getHoleXPosition(scale, hole_width, hole_yGap, holeCount, hole_extra_xCutL);

				//background
				arcPath.moveTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPos - hole_width, hole_xCutL_pos - hole_height / 2, hole_xPos
						+ hole_width / 4, hole_xCutL_pos + hole_width);
				arcPath.moveTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height, (int) (hole_xPos - hole_width * 1.5),
						hole_xCutL_pos - hole_height / 2, hole_xPos + hole_width / 4 * 3,
						hole_xCutL_pos + hole_width);

				canvas.drawPath(arcPath, mPaintLightArc2);
			}

			IPaint clearPaint = graphics.createPaint();
			// CLEAR makes pixels transparent, so the rectangle below erases everything inside the
			// bands down to the bottom of the hole row, and the back wires stay visible only where
			// they cross the top band.
			clearPaint.setXfermode(graphics.createXfermode(IXfermode.Mode.CLEAR));

			canvas.drawRect((xShift - 4) * scale + hole_extra_xCutL, (yShift - 10) * scale + hole_extra_yGap, mBmpForeground.getWidth() - hole_extra_xCutL, hole_xCutL_pos
					+ hole_width, clearPaint);

			holeCount = -1;
			// Punches each hole as a filled circle of hole_width diameter in the inherited solid
			// paint, over the cleared area.
			for (int i = 0; i < 16; i++) {
				holeCount++;
				int hole_xPos = getHoleXPosition(scale, hole_width, hole_yGap, holeCount, hole_extra_xCutL);

				canvas.drawArc(new RectF(hole_xPos, hole_xCutL_pos, hole_xPos + hole_width, hole_xCutL_pos + hole_width), 0f, 360f, false, mPaintBackgroundSolid);
			}

			// A fresh path keeps the back curves from being stroked again with the front paint.
			arcPath = graphics.createPath();

			holeCount = -1;
			// Front halves bulge right and end a quarter hole into the circle; each is stroked
			// thick and dark first, then thin and white on the same curves, so the white wire gets
			// a dark edge.
			for (int i = 0; i < 16; i++) {
				holeCount++;
				int hole_xPos = getHoleXPosition(scale, hole_width, hole_yGap, holeCount, hole_extra_xCutL);

				// dark outline of the ring in front of the paper
				mPaintLightArc.setColor(0xff444444);
				mPaintLightArc.setStrokeWidth(big);

				arcPath.moveTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPos + hole_width, hole_xCutL_pos - hole_height / 2, hole_xPos
						+ hole_width / 4, hole_xCutL_pos + hole_width / 4);
				arcPath.moveTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height, (int) (hole_xPos + hole_width * 1.5),
						hole_xCutL_pos - hole_height / 2, hole_xPos + hole_width / 4 * 3,
						hole_xCutL_pos + hole_width / 4);


				canvas.drawPath(arcPath, mPaintLightArc);
				mPaintLightArc.setColor(0xffffffff);
				mPaintLightArc.setStrokeWidth(small);
				arcPath.moveTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPos + hole_width, hole_xCutL_pos - hole_height / 2, hole_xPos
						+ hole_width / 4, hole_xCutL_pos + hole_width / 4);
				arcPath.moveTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
				arcPath.cubicTo(hole_xPos + hole_width / 4 * 3, hole_xCutL_pos - hole_height, (int) (hole_xPos + hole_width * 1.5),
						hole_xCutL_pos - hole_height / 2, hole_xPos + hole_width / 4 * 3,
						hole_xCutL_pos + hole_width / 4);

				canvas.drawPath(arcPath, mPaintLightArc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the bitmaps ends construction with a RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Left edge of hole holeCount: scaled xShift truncated, plus holeCount + 1 truncated steps of
	 * gap + width, plus half the scaled side bleed; at scale 1 with gap 30, width 40 and side
	 * bleed 20, hole 0 is at 100 + 70 + 10 = 180 and hole 1 at 250.
	 */
	private int getHoleXPosition(float scale, float hole_width, float hole_yGap, int holeCount, float hole_extra_xCutL) {
		return ((int) (xShift * scale)) + ((holeCount + 1) * (int) (hole_yGap + hole_width))
				+ ((int) (hole_extra_xCutL / 2));
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop, float viewPortRight,
			float viewPortBottom) {
		// Copies the rect so the caller's dstPos is left unchanged; only top and left move, so the
		// destination grows by xShift and yShift.
		dstPos = new RectF(dstPos);
		dstPos.top -= yShift;
		dstPos.left -= xShift;
		// Clipping goes first so the ring bitmap is drawn over it.
		super.drawClipping(canvas, dstPos, viewPortLeft, viewPortTop, viewPortRight, viewPortBottom);
		canvas.drawBitmap(mBmpForeground, mBmpForegroundRectSrc, dstPos, null);
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop, float viewPortRight,
			float viewPortBottom) {
		// Same offset as drawForeground, so both bitmaps line up.
		dstPos = new RectF(dstPos);
		dstPos.top -= yShift;
		dstPos.left -= xShift;
		canvas.drawBitmap(mBmpFoldBackground, mBmpBackgroundRectSrc, dstPos, null);
	}

	@Override
	public int getPaddingLeft() {
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingTop() {
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingRight() {
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingBottom() {
		throw new NotYetImplementedException();
	}

}
