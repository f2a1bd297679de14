package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Controller of the editor's project engine. Only the render listener type is needed so far:
 * the render engine reports the start of a pass, its progress and the fully rendered group.
 */
public abstract class AbsProjectEngineController
{
	public interface ListenerOnRender
	{
		/** A new set of render elements was built; rendering starts. */
		void onRender();

		/** @param progress share of elements already prepared, 0..1 */
		void onRender(float progress);

		/** Every element of the group is prepared and drawn. */
		void onRendered(GroupId groupId);
	}
}
