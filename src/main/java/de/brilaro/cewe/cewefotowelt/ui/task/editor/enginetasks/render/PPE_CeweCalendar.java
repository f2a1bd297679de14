package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.project.CWProject;

/**
 * Preview of a calendar: its title page.
 */
public class PPE_CeweCalendar<UICtrl extends UIController<?>> extends PPE_Cewe
{
	private final CalendarEditor mEditor;

	public PPE_CeweCalendar(UICtrl controller, PRE_Cewe engine, CWProject<?> project, CalendarEditor editor)
	{
		mEditor = editor;
		mEngineRenderPreview = engine;
		if (engine.getProject() == null)
		{
			engine.setProject(project);
		}
		engine.setEmptyPlaceholdersEnabled(false);
	}

	/** A calendar shows its title page. */
	@Override
	protected GroupId getPreviewGroupId()
	{
		return mEditor.getDocument().getGroup(GroupId.Cover) != null ? GroupId.Cover : super.getPreviewGroupId();
	}
}
