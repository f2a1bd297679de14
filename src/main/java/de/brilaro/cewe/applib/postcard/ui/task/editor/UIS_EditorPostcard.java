package de.brilaro.cewe.applib.postcard.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.DataSourcePool;

/**
 * The editor of a postcard: its image side and its address side. It opens on the image side; a
 * postcard made anew from another (createNew) opens on the address side, where its recipient is
 * entered.
 */
public class UIS_EditorPostcard<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends UIS_Editor<UICtrl, Activity, ProjectDocumentPostcard> {

    /**
     * Makes the cart screen the editor goes to when the project is ordered.
     */
    public interface ShoppingcartFactory {
        AbsUserInterfaceState create(CWProject project) throws SwitchingException;
    }

    private final ShoppingcartFactory mShoppingcart;

    public UIS_EditorPostcard(UICtrl controller, String name, CWProject project, boolean initPreview, ShoppingcartFactory shoppingcart,
                              boolean createNew, View... views) throws SwitchingException {
        super(controller, name, (CWProject<ProjectDocumentPostcard>) project, initPreview, views);
        mShoppingcart = shoppingcart;
        getPrjEngineCtrl().gotoPrjGrpId(createNew ? GroupId.AddressSide : GroupId.ImageSide);
    }

    @Override
    protected AbsPrjEngineCtrl<ProjectDocumentPostcard> createPrjEngineCtrl(CWProject<ProjectDocumentPostcard> project) {
        UICtrl c = getController();
        return new PrjEngineCtrlPages<>(c, project, ImageController.create(c.getGraphicsForEngines(),
                DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool())));
    }

    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return mShoppingcart == null ? super.createUIS_Shoppingcart() : mShoppingcart.create(getProject());
    }
}
