package de.brilaro.cewe.applib.card.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PPE_CeweCard;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.DataSourcePool;

/**
 * The editor of a greeting card: its sides, opening on the front.
 */
public class UIS_EditorCard<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends UIS_Editor<UICtrl, Activity, ProjectDocumentCard> {

    private final AbsUserInterfaceState.OnSwitchState mShoppingcart;

    public UIS_EditorCard(UICtrl controller, String name, CWProject project, boolean initPreview,
                          AbsUserInterfaceState.OnSwitchState shoppingcart, View... views) throws SwitchingException {
        super(controller, name, (CWProject<ProjectDocumentCard>) project, initPreview, views);
        mShoppingcart = shoppingcart;
        getPrjEngineCtrl().gotoPrjGrpId(GroupId.Exterior_Front0);
    }

    @Override
    protected AbsPrjEngineCtrl<ProjectDocumentCard> createPrjEngineCtrl(CWProject<ProjectDocumentCard> project) {
        UICtrl c = getController();
        return new PrjEngineCtrlPages<ProjectDocumentCard>(c, project, ImageController.create(c.getGraphicsForEngines(),
                DataSourcePool.merge(project.getDSPool(), c.getGlobalVFSPool()))) {
            // the card's preview is its front
            @Override
            protected IProductPreviewEngine createProductPreviewEngine(UIController uc, PRE_Cewe renderEngine,
                                                                       CWProject<ProjectDocumentCard> p) {
                return new PPE_CeweCard<>(uc, renderEngine, p);
            }
        };
    }

    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return mShoppingcart == null ? super.createUIS_Shoppingcart() : mShoppingcart.switchState();
    }
}
