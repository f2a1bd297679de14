package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.ICanvas;

import de.brilaro.core.lang.ProgressCallback;

/**
 * Renders the preview of a whole product (e.g. a book's cover, a calendar's title page) into a
 * canvas of the given size; the editor stores it as the project's teaser image.
 */
public interface IProductPreviewEngine
{
	void render(ICanvas canvas, int width, int height);

	void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback);
}
