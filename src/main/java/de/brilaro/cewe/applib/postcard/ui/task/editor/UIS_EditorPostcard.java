package de.brilaro.cewe.applib.postcard.ui.task.editor;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPages;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UID;

import java.util.Locale;

import std.datasource.DataSourcePool;

/**
 * The editor of a postcard: its image side and its address side. It opens on the image side; a
 * postcard made anew from another (createNew) opens on the address side, where its recipient is
 * entered (the recipient button's form).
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
    protected void addProductTools(LinearLayout tools) {
        tools.addView(button(R.string.editor_postcard_recipient, v -> editRecipient()));
    }

    /**
     * The recipient's form, filled with the entered recipient (empty while the sample shows); OK
     * puts the address with the app's country on the address side.
     */
    private void editRecipient() {
        AreaHtmlWithAddress area = getProject().getModel().get().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        final Address a = area.isPlaceholderAddress() || area.getAddress() == null ? new Address() : Address.createCopy(area.getAddress());
        int[] hints = {R.string.form_register_firstname, R.string.form_register_lastname, R.string.my_account_street,
                R.string.my_account_house_no, R.string.my_account_zip, R.string.my_account_city};
        String[] values = {a.getFirstname(), a.getLastname(), a.getStreet(), a.getHouse_no(), a.getZip(), a.getCity()};
        final TextInputWithHint[] f = new TextInputWithHint[hints.length];
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < f.length; i++) {
            f[i] = new TextInputWithHint(getContext());
            f[i].setHint(getContext().getText(hints[i]));
            f[i].setText(values[i]);
            form.addView(f[i]);
        }
        new AlertDialog.Builder(getContext()).setTitle(R.string.editor_postcard_recipient).setView(form)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    a.setFirstname(f[0].getText());
                    a.setLastname(f[1].getText());
                    a.setStreet(f[2].getText());
                    a.setHouse_no(f[3].getText());
                    a.setZip(f[4].getText());
                    a.setCity(f[5].getText());
                    CWResources res = getController().getCEWE().getModule(CWMResources.class).getFactory();
                    Locale l = res.getLocale();
                    a.setIsoCountry(l.getCountry().toUpperCase());
                    a.setCountry(l.getDisplayCountry(l));
                    PostcardEditor.edit(res, getProject().getModel().get()).setAddress(a);
                    getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.ADDRESS_CHANGED);
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return mShoppingcart == null ? super.createUIS_Shoppingcart() : mShoppingcart.create(getProject());
    }
}
