package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;

import std.datasource.DataSourcePool;

/**
 * The editor of a calendar: its cover and month pages (each with its calendarium) in order.
 */
public class UIS_EditorCalendar<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends UIS_Editor<UICtrl, Activity, ProjectDocumentCalendar> {

    /**
     * Makes the cart screen the editor goes to when the project is ordered.
     */
    public interface ShoppingcartFactory {
        AbsUserInterfaceState create(CWProject project) throws SwitchingException;
    }

    private final ShoppingcartFactory mShoppingcart;

    public UIS_EditorCalendar(UICtrl controller, String name, CWProject project, boolean initPreview, ShoppingcartFactory shoppingcart,
                              View... views) throws SwitchingException {
        super(controller, name, (CWProject<ProjectDocumentCalendar>) project, initPreview, views);
        mShoppingcart = shoppingcart;
    }

    @Override
    protected AbsPrjEngineCtrl<ProjectDocumentCalendar> createPrjEngineCtrl(CWProject<ProjectDocumentCalendar> project) {
        UICtrl c = getController();
        return new PrjEngineCtrlPages<>(c, project, ImageController.create(c.getGraphicsForEngines(),
                DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool())));
    }

    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return mShoppingcart == null ? super.createUIS_Shoppingcart() : mShoppingcart.create(getProject());
    }
}
