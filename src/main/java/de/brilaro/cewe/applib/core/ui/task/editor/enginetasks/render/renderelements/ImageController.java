package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import std.datasource.DataSourcePool;

/** Gives the render elements access to the data sources their images are read from. */
public class ImageController
{
	private final DataSourcePool mDSPool;

	public ImageController(DataSourcePool dsPool)
	{
		mDSPool = dsPool;
	}

	public DataSourcePool getDSPool()
	{
		return mDSPool;
	}
}
