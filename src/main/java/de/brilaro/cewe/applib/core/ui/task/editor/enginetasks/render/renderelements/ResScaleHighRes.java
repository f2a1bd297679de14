package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/** The scale (pixels per area unit) at which an element is rendered in high resolution. */
public final class ResScaleHighRes
{
	private final float mScale;

	public ResScaleHighRes(float scale)
	{
		mScale = scale;
	}

	public float get()
	{
		return mScale;
	}
}
