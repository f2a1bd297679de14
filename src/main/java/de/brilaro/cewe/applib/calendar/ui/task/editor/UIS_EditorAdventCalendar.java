package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.project.CWProject;

import std.datasource.DataSourcePool;

/**
 * The editor of an advent calendar: its front with the photo.
 */
public class UIS_EditorAdventCalendar<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends UIS_Editor<UICtrl, Activity, ProjectDocumentAdventCalendar> {

    public UIS_EditorAdventCalendar(UICtrl controller, String name, CWProject project, boolean initPreview, View... views)
            throws SwitchingException {
        super(controller, name, (CWProject<ProjectDocumentAdventCalendar>) project, initPreview, views);
    }

    @Override
    protected AbsPrjEngineCtrl<ProjectDocumentAdventCalendar> createPrjEngineCtrl(CWProject<ProjectDocumentAdventCalendar> project) {
        UICtrl c = getController();
        return new PrjEngineCtrlPages<>(c, project, ImageController.create(c.getGraphicsForEngines(),
                DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool())));
    }
}
