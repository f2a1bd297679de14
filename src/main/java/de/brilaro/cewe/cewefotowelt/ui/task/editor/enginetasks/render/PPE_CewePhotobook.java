package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.project.CWProject;

/**
 * Preview of a photo book: its cover.
 */
public class PPE_CewePhotobook<UICtrl extends UIController<?>> extends PPE_Cewe
{
	private final BookEditor mEditor;

	public PPE_CewePhotobook(UICtrl controller, PRE_Cewe engine, CWProject<?> project, BookEditor editor)
	{
		mEditor = editor;
		mEngineRenderPreview = engine;
		if (engine.getProject() == null)
		{
			engine.setProject(project);
		}
		engine.setEmptyPlaceholdersEnabled(false);
	}

	/** A book shows its cover. */
	@Override
	protected GroupId getPreviewGroupId()
	{
		return mEditor.getDocument().getGroup(GroupId.Cover) != null ? GroupId.Cover : super.getPreviewGroupId();
	}
}
