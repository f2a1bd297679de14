package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;

/**
 * The artwork of a wall decoration: the print seen from the front, with the edge of the panel
 * drawn as a thin dark frame around the cut; what lies outside is covered.
 */
public class ArtworkDrawerWallDeco extends ArtworkDrawer
{
	private final IPaint mPaintEdge;

	public ArtworkDrawerWallDeco(IGraphics graphics, CWResources resources, float screenToDevicePix, WallDecoEditor editor)
	{
		super(graphics, resources, screenToDevicePix);
		setClippingMode(ClippingMode.SOLID_COLOR);
		mPaintEdge = graphics.createPaint();
		mPaintEdge.setColor(0xFF424242);
		mPaintEdge.setStyle(IPaint.Style.STROKE);
		mPaintEdge.setStrokeWidth(Math.max(1f, 2f / screenToDevicePix));
		mPaintEdge.setAntiAlias(true);
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF dstPos, RectF viewPortDstPos, float viewPortLeft, float viewPortTop,
			float viewPortRight, float viewPortBottom)
	{
		super.drawForeground(canvas, dstPos, viewPortDstPos, viewPortLeft, viewPortTop, viewPortRight, viewPortBottom);
		canvas.drawRect(viewPortDstPos, mPaintEdge);
	}
}
