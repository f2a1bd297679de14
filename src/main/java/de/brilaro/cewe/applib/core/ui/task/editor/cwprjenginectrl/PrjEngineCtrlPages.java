package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The engines of a product whose pages need nothing of their own (poster, wall decoration, photo
 * screen, creative print ...): its groups in their order, the product's artwork and preview as
 * the app's project specifics make them.
 */
public class PrjEngineCtrlPages<Doc extends ProjectDocument> extends AbsPrjEngineCtrl<Doc>
{
	public PrjEngineCtrlPages(UIController<?> controller, CWProject<Doc> project, ImageController imageController)
	{
		super(controller, controller.getGraphicsForEngines(), project, imageController, null);
		initEngines();
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float grpDistRatio)
	{
		return ProjectSpecifics.createArtworkDrawer((UIController) mController, mGraphics, getProject(), getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(UIController c, ImageController cpc, int maxTexturePixels, float grpDistRatio,
			SnapController snapController)
	{
		return new PEE_Cewe(mGraphics, mAreaHelper, snapController, mImagePreviewsCallbacks);
	}

	@Override
	protected PTE_Cewe createProjectTouchEngine(Context c, ImageController cpc, int maxTexturePixels, float grpDistRatio,
			SnapController snapController)
	{
		return new PTE_Cewe(c, mGraphics, maxTexturePixels, grpDistRatio, mAreaHelper, snapController, mImagePreviewsCallbacks);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(UIController c, PRE_Cewe rdEngine, CWProject<Doc> project)
	{
		rdEngine.setProject(project);
		return ProjectSpecifics.createProductPreviewEngine(c, rdEngine, project);
	}

	@Override
	public PRE_Cewe createProjectRenderEngine(UIController c, ImageController cpc)
	{
		return new PRE_Cewe(c, cpc, mAreaHelper, mImagePreviews);
	}

	@Override
	protected List<Group> getGroupsOrdered()
	{
		List<Group> groups = new ArrayList<>(getData().getGroups());
		Collections.sort(groups);
		return groups;
	}
}
