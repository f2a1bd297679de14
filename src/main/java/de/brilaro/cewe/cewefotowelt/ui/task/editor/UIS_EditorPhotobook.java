package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;

import std.datasource.DataSourcePool;

/**
 * The photo book editor: cover and double pages one after another, with the buttons to add and
 * remove pages on the last double page.
 */
public class UIS_EditorPhotobook extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentBook>
{
	public UIS_EditorPhotobook(UIController controller, String name, CWProject project, boolean initPreview, View... views)
			throws SwitchingException
	{
		super(controller, name, (CWProject<ProjectDocumentBook>) project, initPreview, views);
	}

	@Override
	protected AbsPrjEngineCtrl<ProjectDocumentBook> createPrjEngineCtrl(CWProject<ProjectDocumentBook> project)
	{
		UIController c = getController();
		ImageController ic = ImageController.create(c.getGraphicsForEngines(),
				DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool()));
		BookEditor editor = BookEditor.edit(((CWMResources) c.getCEWE().getModule(CWMResources.class)).getFactory(),
				project.getModel().get(), project instanceof CWProjectBook ? project : null);
		return new PrjEngineCtrlPhotobook(c, ic, project, editor);
	}

	@Override
	public String getName()
	{
		return "editor photobook";
	}
}
