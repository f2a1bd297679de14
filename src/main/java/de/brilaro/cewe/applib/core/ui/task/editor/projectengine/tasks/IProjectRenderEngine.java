package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * The editor's render engine as seen by the project engine: draws the current project group
 * onto a canvas of type {@code C}, keeps the area selection and reports invalidation and
 * render progress. {@code G} is the type identifying a project group.
 */
public interface IProjectRenderEngine<C, G>
{
	/** How the selected area is drawn. */
	enum RenderMode
	{
		/** Clipped to its area like every other element. */
		RENDER_CLIPPED,
		/** Unclipped, over the page. */
		RENDER_AS_OVERLAY
	}

	/** Told whenever the engine needs a new draw pass (e.g. an element finished preparing). */
	interface ListenerOnInvalidated
	{
		void onInvalidated();
	}

	/** @return true if everything could be drawn (nothing still loading) */
	boolean draw(C canvas);

	void invalidate();

	void select(String areaId);

	void clearSelection();

	void setSelectedAreaRenderMode(RenderMode mode);

	void updateEntangledAreas(String areaId);

	void setListenerOnInvalidated(ListenerOnInvalidated listenerOnInvalidated);

	void setListenerOnRender(AbsProjectEngineController.ListenerOnRender listener);

	void setArtworkDrawer(IArtworkDrawer artworkDrawer);

	void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

	void remAreaInfo(String id);

	void clearAreaInfos();
}
