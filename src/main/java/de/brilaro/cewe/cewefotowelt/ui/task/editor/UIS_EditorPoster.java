package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.poster.ProjectDocumentPoster;

import std.datasource.DataSourcePool;

/**
 * The editor of a poster.
 */
public class UIS_EditorPoster extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentPoster>
{
	public UIS_EditorPoster(UIController controller, String name, CWProject project, boolean initPreview, View... views)
			throws SwitchingException
	{
		super(controller, name, (CWProject<ProjectDocumentPoster>) project, initPreview, views);
	}

	@Override
	protected AbsPrjEngineCtrl<ProjectDocumentPoster> createPrjEngineCtrl(CWProject<ProjectDocumentPoster> project)
	{
		UIController c = getController();
		return new PrjEngineCtrlPages<>(c, project, ImageController.create(c.getGraphicsForEngines(),
				DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool())));
	}
}
