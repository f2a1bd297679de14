package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.ProgressCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the product preview engines: draws the product's preview group (by default its first
 * page) with the project render engine, fitted into the canvas, with the product's artwork when
 * it has one.
 */
public abstract class PPE_Cewe implements IProductPreviewEngine
{
	protected PRE_Cewe mEngineRenderPreview;

	@Override
	public void render(ICanvas canvas, int width, int height)
	{
		render(canvas, width, height, null);
	}

	@Override
	public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback)
	{
		GroupId group = getPreviewGroupId();
		if (group == null)
		{
			return;
		}
		// drawGroupPreview takes the horizontal extent first
		mEngineRenderPreview.drawGroupPreview(canvas, group, width, height, getArtworkDrawer(), callback);
	}

	/** The group shown as the product's preview: by default the first group in order. */
	protected GroupId getPreviewGroupId()
	{
		if (mEngineRenderPreview == null || mEngineRenderPreview.getProject() == null
				|| !mEngineRenderPreview.getProject().getModel().isPresent())
		{
			return null;
		}
		List<Group> groups = new ArrayList<>(mEngineRenderPreview.getProject().getModel().get().getGroups());
		if (groups.isEmpty())
		{
			return null;
		}
		Collections.sort(groups);
		return groups.get(0).getId();
	}

	/** The artwork drawn around the preview, none by default. */
	protected IArtworkDrawer getArtworkDrawer()
	{
		return null;
	}
}
