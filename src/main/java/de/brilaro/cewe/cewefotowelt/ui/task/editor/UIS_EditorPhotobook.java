package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * The photo book editor: cover and double pages one after another, with the buttons to add and
 * remove pages on the last double page.
 */
public class UIS_EditorPhotobook extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentBook>
{
	/** Which of the style's layouts the layout button puts next. */
	private int mLayoutIndex = 1;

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
		BookEditor editor = BookEditor.edit(c.getCEWE().getModule(CWMResources.class).getFactory(),
				project.getModel().get(), project instanceof CWProjectBook ? project : null);
		return new PrjEngineCtrlPhotobook(c, ic, project, editor);
	}

	/**
	 * "Cover", else the page numbers of the spread: the first holds page 1 on its right, the last its last
	 * page on its left (their other halves are glued to the cover), spread n the pages 2n and 2n+1.
	 */
	@Override
	protected String pageName(GroupId group)
	{
		if (group == null)
		{
			return "";
		}
		if (group == GroupId.Cover)
		{
			return getContext().getString(R.string.editor_page_cover);
		}
		int n = group.getLogicalPageNumber();
		if (n < 0)
		{
			return group.name();
		}
		GroupId last = BookEditor.edit(null, getProject().getModel().get(), null).getLastDoublePage();
		if (n == 0 || group.equals(last))
		{
			return getContext().getString(R.string.editor_page_one, n == 0 ? 1 : 2 * n);
		}
		return getContext().getString(R.string.editor_page_two, 2 * n, 2 * n + 1);
	}

	@Override
	protected void addProductTools(LinearLayout tools)
	{
		tools.addView(button(R.string.editor_layout, v -> nextLayout()));
		tools.addView(button(R.string.editor_background, v -> selectedPhotoAsBackground()));
	}

	/**
	 * The photo of the selected photo area becomes the background of the shown page (of both pages of a
	 * spread, of the whole cover); false when no photo area with a photo is selected.
	 */
	public boolean selectedPhotoAsBackground()
	{
		GroupId group = getPrjEngineCtrl().getCurrentPrjGrpId();
		ProjectDocumentBook doc = getProject().getModel().get();
		String selected = getPrjEngineCtrl().getSelectedArea();
		if (group == null || selected == null || !doc.hasArea(selected))
		{
			return false;
		}
		AreaImage img = doc.getArea(selected).getAbstraction(AreaImage.class);
		if (img == null || img.isEmpty())
		{
			return false;
		}
		if (group == GroupId.Cover)
		{
			PageProperties.setBackground(doc, group, PlaneType.CoverSpineBleed, img.getImage());
		}
		else
		{
			PageProperties.setBackground(doc, group, PlaneType.LeftPageBleed, img.getImage());
			PageProperties.setBackground(doc, group, PlaneType.RightPageBleed, img.getImage());
		}
		getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
		return true;
	}

	/**
	 * Lays the shown page out with the design style's next layout for its photos (the style is read off the
	 * main thread, where it may have to be fetched).
	 */
	private void nextLayout()
	{
		final GroupId group = getPrjEngineCtrl().getCurrentPrjGrpId();
		final ProjectDocumentBook doc = getProject().getModel().get();
		if (group == null || doc.getDesignStyle() == null)
		{
			return;
		}
		final CWResources resources = getController().getCEWE().getModule(CWMResources.class).getFactory();
		Forked.fork(() -> {
			try
			{
				DesignStyleV2 style = resources.getDlcManager().getDesignStyle(doc.getDesignStyle());
				main.run(() -> {
					try
					{
						BookEditor.edit(resources, doc, getProject()).nextLayout(style, group, mLayoutIndex++);
						getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
					}
					catch (ApplicationException e)
					{
						LoggerFactory.getLogger(UIS_EditorPhotobook.class).warn("no other layout for {}", group, e);
					}
				});
			}
			catch (InterruptedException e)
			{
				// left the editor
			}
			catch (DLCManager.DLCManagerException e)
			{
				LoggerFactory.getLogger(UIS_EditorPhotobook.class).warn("no design style {}", doc.getDesignStyle(), e);
			}
		});
	}

	@Override
	public String getName()
	{
		return "editor photobook";
	}
}
