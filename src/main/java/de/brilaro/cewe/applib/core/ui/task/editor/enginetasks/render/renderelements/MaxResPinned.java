package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/** The largest side, in pixels, of an element's pinned (prepared) bitmap. */
public final class MaxResPinned
{
	private final int mPixels;

	public MaxResPinned(int pixels)
	{
		mPixels = pixels;
	}

	public int get()
	{
		return mPixels;
	}
}
