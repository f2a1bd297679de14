package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IGraphics;

import std.datasource.DataSourcePool;

/** Gives the render elements access to the data sources their images are read from. */
public class ImageController
{
	private final DataSourcePool mDSPool;

	/**
	 * A controller for the pool's sources; the images are decoded by the render elements with the
	 * engine's graphics.
	 */
	public static ImageController create(IGraphics graphics, DataSourcePool dsPool)
	{
		return new ImageController(dsPool);
	}

	private ImageController(DataSourcePool dsPool)
	{
		mDSPool = dsPool;
	}

	public DataSourcePool getDSPool()
	{
		return mDSPool;
	}
}
