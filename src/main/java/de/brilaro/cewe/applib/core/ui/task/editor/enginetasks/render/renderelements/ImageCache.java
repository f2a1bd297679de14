package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;

/** Bitmaps rendered by the render elements, kept under a key of what was rendered. */
public interface ImageCache
{
	/** @return the bitmap stored under the key, or null. */
	IBitmap get(String key);

	void put(String key, IBitmap bitmap);
}
