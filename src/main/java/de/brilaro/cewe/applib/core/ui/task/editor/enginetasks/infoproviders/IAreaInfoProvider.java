package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

/**
 * Source of extra per-area information (hints shown with an area) handed to the engine tasks.
 */
public interface IAreaInfoProvider
{
	/** One piece of information attached to an area. */
	interface IAreaInfo
	{
	}
}
