/*
 * Renders the wire binding of a wall calendar cover into an offscreen bitmap: rings through evenly
 * spaced holes, a free gap mid-row, a round cut-out there with an arched wire over it, and
 * straight wire between the outer rings. updateFoldingRect counts the hole slots that fit across
 * the cut width outside a middle window, then runs three passes over the same slots (back wires,
 * holes, front wires), drawing the cut-out and arc before the last pass. The constructor calls it;
 * drawForeground and drawBackground only blit the stored bitmaps, shifted by the unscaled xShift
 * and yShift.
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

public class ArtworkDrawerWallCalendar extends ArtworkDrawer {

	/**
	 * Unscaled margin above the page; bitmap layout, hole row y, wire height and the draw offset
	 * derive from it.
	 */
	private int yShift = 130;

	/**
	 * Unscaled margin left of the page; used for bitmap width, hole x positions, the left band and
	 * the draw offset.
	 */
	private int xShift = 100;

	private int targetHeight;

	private int targetWidth;

	private IBitmap mBmpForeground;

	private com.brilaro.wdg.Rect mBmpForegroundRectSrc;

	private float mFrameSize;

	private CalendarEditor mEditor;

	private IBitmap mBmpFoldBackground;

	private com.brilaro.wdg.Rect mBmpBackgroundRectSrc;

	public ArtworkDrawerWallCalendar(IGraphics graphics, CWResources resources, float scale, CalendarEditor editor) {
		super(graphics, resources, scale);
		setClippingMode(IArtworkDrawer.ClippingMode.SOLID_COLOR);
		mEditor = editor;
		// mEditor must be set first, because the plane sizes come from its document.
		updateFoldingRect(graphics, scale);
	}

	/**
	 * Each call creates new bitmaps and source rects from the current cover planes and scale.
	 */
	public void updateFoldingRect(IGraphics graphics, float scale) {
		Plane planeBleed = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed);
		Plane planeCut = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut);

		de.brilaro.cewe.wdyppm.v1.Rect rectBleed = planeBleed.getInset();
		de.brilaro.cewe.wdyppm.v1.Rect rectCut = planeCut.getInset();

		float wBleed = rectBleed.getWidth();
		float hBleed = rectBleed.getHeight();

		float wCut = rectCut.getWidth();
		float hCut = rectCut.getHeight();

		// Half the bleed margin on one side; yCut from the widths, xCut from the heights, e.g.
		// bleed 1020 and cut 1000 wide give yCut 10.
		float yCut = (rectBleed.getWidth() - rectCut.getWidth()) / 2f;
		float xCut = (rectBleed.getHeight() - rectCut.getHeight()) / 2f;

		float holeGap = xCut;
		// Unscaled y of the top of every hole: with xCut 10 this is 5 + 130 + 25 = 160.
		float yHolesPos = holeGap / 2 + yShift + 25;

		int standardHolesShift = 2;

		int holesShiftWidth = xShift;
		try {
			this.targetWidth = (int) (wBleed * scale);
			this.targetHeight = (int) (hBleed * scale);


			float hole_width = 45 * scale;
			float hole_xCutL_pos = yHolesPos * scale;

			// Radius of the middle cut-out and half the span of the arc over it, 100 at scale 1.
			float xMidEllipse = 100 * scale;
			float holeHeight = 79.4f;
			float hole_height = holeHeight * scale;

			float top = 15;

			// Height of the straight wire and of the arc's ends: with yHolesPos 160 it is (160 -
			// 79.4 + 15) * scale, 95.6 at scale 1.
			float wholeWall = (yHolesPos - holeHeight + top) * scale;

			// One slot step is this gap plus hole_width, 84.67 at scale 1.
			float hole_height_gap = 39.666668f * scale;

			float hole_extra_xCutL = yCut * scale;
			float hole_extra_yGap = xCut * scale;

			// Bitmaps are wider than the page by (xShift - 2) * scale and taller by the ring
			// height.
			mBmpBackgroundRectSrc = new com.brilaro.wdg.Rect(0, 0, targetWidth + (int) ((holesShiftWidth - standardHolesShift) * scale), targetHeight + (int) hole_height);
			mBmpForegroundRectSrc = new com.brilaro.wdg.Rect(0, 0, targetWidth + (int) ((holesShiftWidth - standardHolesShift) * scale), targetHeight + (int) hole_height);

			mBmpForeground = graphics.createBitmap(mBmpForegroundRectSrc.right, mBmpBackgroundRectSrc.bottom);
			mBmpFoldBackground = graphics.createBitmap(mBmpBackgroundRectSrc.right, mBmpBackgroundRectSrc.bottom);

			ICanvas canvas = graphics.createCanvas(mBmpForeground);
			ICanvas canvasBackground = graphics.createCanvas(mBmpFoldBackground);

			float small = 6 * scale;
			float big = 8 * scale;
			float huge = 12 * scale;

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

			IPath arcPath;


			// First slot position; the step is truncated before the width is subtracted, so at
			// scale 1 this is 100 + 84 - 45 = 139. b, the scaled cut width, ends the scan.
			int a = (int) (xShift * scale) + (int) (hole_height_gap + hole_width) * 1 - (int) (hole_width);
			float b = wCut * scale;

			int holestart = a;
			int holeCountFirst = 0;
			// Counting pass: v is an int, so v += step truncates each step to 84 at scale 1; slots
			// from two steps left of the midpoint of holestart and b to a gap plus half a hole
			// right of it are not counted. With a 139 and b 1000 the window is 400.2 to 631.7, so
			// of 11 slots 475 and 559 drop out, leaving 9.
			for (int v = a; v < b; v += (hole_height_gap + hole_width)) {
				if (v > ((holestart + b) / 2) - (2 * (hole_height_gap + hole_width))
						&& v < ((holestart + b) / 2) + ((hole_height_gap + hole_width / 2))) {
					// positions in the middle stay free
				} else {
					holeCountFirst++;
				}
			}

			boolean holes_even = (holeCountFirst % 2 == 0);

			// an odd count shifts the rows by half a step and draws one hole less
			if (!holes_even) {
				a = (int) (a + (hole_height_gap + hole_width) / 2f);
			}
			// For the example count 9, a becomes int(139 + 42.3) = 181 and at most 8 holes are
			// drawn.
			int holesToDraw = holes_even ? holeCountFirst : holeCountFirst - 1;

			// Four solid bands cover the margin around the page: top and left reach yShift and
			// xShift plus one bleed margin, bottom and right are one bleed margin thick.
			canvas.drawRect(0, 0, mBmpForeground.getWidth(), yShift * scale + hole_extra_yGap, mPaintBackgroundSolid);

			canvas.drawRect(0, 0, holesShiftWidth * scale + hole_extra_xCutL, mBmpForeground.getHeight(), mPaintBackgroundSolid);

			canvas.drawRect(0, mBmpForeground.getHeight() - hole_extra_yGap, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);
			canvas.drawRect(mBmpForeground.getWidth() - hole_extra_xCutL, 0, mBmpForeground.getWidth(), mBmpForeground.getHeight(), mPaintBackgroundSolid);
			arcPath = graphics.createPath();


			// Slot bookkeeping, reset before each pass: holeCount counts every slot including
			// skipped ones, holesDrawn only drawn holes, and skipped_holes turns true after the
			// first middle slot.
			int holeCount = 0;
			int holesDrawn = 0;
			boolean skipped_holes = false;

			// Back wires. The middle window is recomputed from the shifted a, and with an odd
			// count v < b also ends the loop, so fewer than holesToDraw holes can result: in the
			// example the window 421.2 to 652.7 skips 433, 517 and 601, and the row stops at 7
			// holes when v reaches 1021.
			for (int v = a; (holes_even || v < b) && holesDrawn < holesToDraw; v += (hole_height_gap + hole_width)) {
				if (v > ((a + b) / 2) - (2 * (hole_height_gap + hole_width))
						&& v < ((a + b) / 2) + ((hole_height_gap + hole_width / 2))) {
					holeCount++;
					skipped_holes = true;
				} else {
					// The x comes from holeCount, not from v; v only decides which slots are
					// skipped.
					int hole_xPost = getHoleXPosition(scale, hole_width, hole_height_gap, holeCount, hole_extra_xCutL);

					if (skipped_holes) {
						// Every hole after the middle gap moves left by int(gap * 0.3), 11 at
						// scale 1.
						hole_xPost -= (int) (hole_height_gap * 0.3);
					}

					if (!holes_even) {
						hole_xPost = (int) (hole_xPost + (hole_height_gap + hole_width) / 2f);
					}

					//background
					arcPath.moveTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPost - hole_width, hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4, hole_xCutL_pos + hole_width / 4);
					arcPath.moveTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height,
							(int) (hole_xPost - hole_width * 1.5), hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4 * 3, hole_xCutL_pos + hole_width / 4);

					canvas.drawPath(arcPath, mPaintLightArc2);

					holeCount++;
					holesDrawn++;
				}
			}

			IPaint clearPaint = graphics.createPaint();
			// CLEAR makes pixels transparent, so the rectangle below erases everything inside the
			// bands down to the bottom of the hole row, leaving the back wires visible only over
			// the top band.
			clearPaint.setXfermode(graphics.createXfermode(IXfermode.Mode.CLEAR));

			canvas.drawRect(xShift * scale + hole_extra_xCutL, yShift * scale + hole_extra_yGap, mBmpForeground.getWidth() - hole_extra_xCutL, hole_xCutL_pos
					+ hole_width, clearPaint);


			holeCount = 0;
			holesDrawn = 0;
			skipped_holes = false;

			// xCutLHole1 takes the x of the first skipped slot, shifted like the holes for an odd
			// count; if no slot is skipped it stays -1 and the cut-out starts at x = -1. hole_xEnd
			// ends three quarters into the last drawn hole, where the right straight wire stops.
			int xCutLHole1 = -1;
			float hole_xEnd = holestart;


			for (int v = a; (holes_even || v < b) && holesDrawn < holesToDraw; v += (hole_height_gap + hole_width)) {
				if (v > ((a + b) / 2) - (2 * (hole_height_gap + hole_width))
						&& v < ((a + b) / 2) + ((hole_height_gap + hole_width / 2))) {
					if (xCutLHole1 == -1) {
						xCutLHole1 = getHoleXPosition(scale, hole_width, hole_height_gap, holeCount, hole_extra_xCutL);

						if (!holes_even) {
							xCutLHole1 = (int) (xCutLHole1 + (hole_height_gap + hole_width) / 2f);
						}
					}

					holeCount++;
					skipped_holes = true;
				} else {
					int hole_xPost = getHoleXPosition(scale, hole_width, hole_height_gap, holeCount, hole_extra_xCutL);

					if (skipped_holes) {
						hole_xPost -= (int) (hole_height_gap * 0.3);
					}

					if (!holes_even) {
						hole_xPost = (int) (hole_xPost + (hole_height_gap + hole_width) / 2f);
					}

					hole_xEnd = hole_width / 4 * 3 + hole_xPost;

					// Each hole is a filled circle of hole_width diameter in the inherited solid
					// paint.
					canvas.drawArc(new RectF(hole_xPost, hole_xCutL_pos, hole_xPost + hole_width, hole_xCutL_pos + hole_width), 0f, 360f, false, mPaintBackgroundSolid);

					holeCount++;
					holesDrawn++;
				}
			}


			// round cut-out at the free middle position of the top edge
			IPath wallPath = graphics.createPath();
			// The cut-out circle has radius xMidEllipse, starts at the first skipped slot and is
			// centred on y = yShift * scale.
			float ellipseLeft = xCutLHole1;
			float ellipseRight = ellipseLeft + 2 * xMidEllipse;
			canvas.drawArc(new RectF(ellipseLeft, yShift * scale - xMidEllipse, ellipseRight,
					yShift * scale + xMidEllipse), 0f, 360f, true, mPaintBackgroundSolid);

			// white wire: arc over the cut-out and straight parts on both sides
			mPaintLightArc.setColor(0xffffffff);
			mPaintLightArc.setStrokeWidth(huge);
			wallPath.moveTo(ellipseLeft, wholeWall);
			// The control point 1.5 radii above the wire height lifts the curve over the cut-out
			// between its two ends.
			wallPath.cubicTo(ellipseLeft, wholeWall, ellipseLeft + xMidEllipse, wholeWall - 1.5f * xMidEllipse, ellipseRight, wholeWall);
			canvas.drawPath(wallPath, mPaintLightArc);

			// The left straight wire starts one hole width right of the shifted first slot plus
			// half the side bleed; both straight parts stop lineGap short of the arc's ends.
			wallPath.moveTo((int) (hole_extra_xCutL / 2) + a + hole_width, wholeWall);
			float lineGap = 2 * scale;
			wallPath.lineTo(ellipseLeft + lineGap, wholeWall);
			wallPath.moveTo(ellipseRight - lineGap, wholeWall);
			wallPath.lineTo(hole_xEnd, wholeWall);
			canvas.drawPath(wallPath, mPaintLightArc);

			arcPath = graphics.createPath();

			holeCount = 0;
			holesDrawn = 0;
			skipped_holes = false;


			// Front wires over the holes and cut-out; each ring is stroked thick and dark first,
			// then thin and white on the same curves, so the white wire gets a dark edge.
			for (int v = a; (holes_even || v < b) && holesDrawn < holesToDraw; v += (hole_height_gap + hole_width)) {
				if (v > ((a + b) / 2) - (2 * (hole_height_gap + hole_width))
						&& v < ((a + b) / 2) + ((hole_height_gap + hole_width / 2))) {
					holeCount++;
					skipped_holes = true;
				} else {
					int hole_xPost = getHoleXPosition(scale, hole_width, hole_height_gap, holeCount, hole_extra_xCutL);

					if (skipped_holes) {
						hole_xPost -= (int) (hole_height_gap * 0.3);
					}

					if (!holes_even) {
						hole_xPost = (int) (hole_xPost + (hole_height_gap + hole_width) / 2f);
					}

					// dark outline of the ring in front of the paper
					mPaintLightArc.setColor(0xff444444);
					mPaintLightArc.setStrokeWidth(big);

					arcPath.moveTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPost + hole_width, hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4, hole_xCutL_pos + hole_width / 4);
					arcPath.moveTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height,
							(int) (hole_xPost + hole_width * 1.5), hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4 * 3, hole_xCutL_pos + hole_width / 4);


					canvas.drawPath(arcPath, mPaintLightArc);
					mPaintLightArc.setColor(0xffffffff);
					mPaintLightArc.setStrokeWidth(small);
					arcPath.moveTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4, hole_xCutL_pos - hole_height, hole_xPost + hole_width, hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4, hole_xCutL_pos + hole_width / 4);
					arcPath.moveTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height);
					arcPath.cubicTo(hole_xPost + hole_width / 4 * 3, hole_xCutL_pos - hole_height,
							(int) (hole_xPost + hole_width * 1.5), hole_xCutL_pos - hole_height / 2,
							hole_xPost + hole_width / 4 * 3, hole_xCutL_pos + hole_width / 4);

					canvas.drawPath(arcPath, mPaintLightArc);

					holeCount++;
					holesDrawn++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the bitmaps ends construction with a RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Left edge of slot holeCount, skipped slots included: at scale 1 with gap 39.67, width 45 and
	 * side bleed 20, slot 0 is at 100 + 84 + 10 = 194 and slot 1 at 278.
	 */
	private int getHoleXPosition(float scale, float hole_width, float hole_height_gap, int holeCount, float hole_extra_xCutL) {
		return ((int) (xShift * scale)) + ((holeCount + 1) * (int) (hole_height_gap + hole_width))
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
		// Clipping goes first so the binding bitmap is drawn over it.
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
