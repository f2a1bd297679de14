package de.brilaro.cewe.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Draws the product's artwork around a page (background below, foreground such as folds or
 * borders above the page content). The render engine sets the project group before drawing and
 * reserves the paddings around the page for the artwork.
 */
public interface IArtworkDrawer
{
	/** How the area outside the page is covered when clipping. */
	enum ClippingMode
	{
		SOLID_COLOR,
		TRANSPARENT
	}

	/**
	 * @param canvas target canvas
	 * @param dstPos page rect including bleed, in view coordinates
	 * @param viewPortDstPos page rect without bleed (cut), in view coordinates
	 * @param viewPortLeft visible area left, in view coordinates
	 * @param viewPortTop visible area top
	 * @param viewPortRight visible area right
	 * @param viewPortBottom visible area bottom
	 */
	void drawBackground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop,
			float viewPortRight, float viewPortBottom);

	/** Same arguments as {@link #drawBackground}; drawn after the page content. */
	void drawForeground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop,
			float viewPortRight, float viewPortBottom);

	int getPaddingLeft();

	int getPaddingTop();

	int getPaddingRight();

	int getPaddingBottom();

	/** Selects the group (page/spread) drawn next and the project's rotation or page type. */
	void setProjectGroup(GroupId groupId, int pageType);

	void setClippingMode(ClippingMode clippingMode);
}
