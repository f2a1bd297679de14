package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.project.CWProject;

/**
 * Preview of a creative print: its first page.
 */
public class PPE_CewePrintCreative<UICtrl extends UIController<?>> extends PPE_Cewe
{
	public PPE_CewePrintCreative(UICtrl controller, PRE_Cewe engine, CWProject<?> project, PrintCreativeEditor editor)
	{
		mEngineRenderPreview = engine;
		if (engine.getProject() == null)
		{
			engine.setProject(project);
		}
		engine.setEmptyPlaceholdersEnabled(false);
	}
}
