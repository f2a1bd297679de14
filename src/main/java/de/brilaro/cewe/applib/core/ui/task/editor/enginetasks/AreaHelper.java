package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.RectF;

/** Geometry of the editor's areas. */
public class AreaHelper
{
	/**
	 * Shrinks the rectangle about its centre to the largest one of the given width/height ratio
	 * that fits inside it.
	 */
	public static void shrinkToRatio(RectF rect, float ratio)
	{
		final float w = rect.width();
		final float h = rect.height();
		final float cx = rect.left + w / 2f;
		final float cy = rect.top + h / 2f;
		float nw = w;
		float nh = h;
		if (w / h > ratio)
		{
			nw = h * ratio;
		}
		else
		{
			nh = w / ratio;
		}
		rect.left = cx - nw / 2f;
		rect.right = cx + nw / 2f;
		rect.top = cy - nh / 2f;
		rect.bottom = cy + nh / 2f;
	}
}
