/*
 * Decides which UI state to build when the app navigates forward to a project, back through the
 * state history, or up from a screen, and exposes the workspace, cart, module manager and
 * application to those states. The constructor registers this controller on the standard message
 * bus and asks the service framework for ServiceProjects; once that service is running its
 * reference is kept in a field and later handed to UIS_Workspace. The three navigation methods
 * follow one pattern: read the last state class from history and the current UIS, take the first
 * branch that matches, and either give UIStates.setGoing a supplier that builds the next state or
 * delegate to ProjectSpecifics. Because the first match wins, the order of the if-blocks decides
 * the destination.
 */
package de.brilaro.cewe.cewefotowelt.ui;

import android.content.Context;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentTitleCAL;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UIS_ShoppingcartGeneric;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.ui.task.printer.UIS_PrinterChooser;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Download;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Transfer_Successful;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Upload;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator.UIS_AutoGenerator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.supportiety.client.SupportietyTracker;

import java.util.HashMap;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class UIController extends de.brilaro.cewe.applib.core.ui.UIController<ActivityCeweFotowelt> {
    /**
     * Registers this instance on the standard bus under the name STARTUPFAIL_SERVICE as a
     * CFWModuleManager.CWStartupFailService, then starts the ServiceProjects lookup, so the field
     * below is filled only after construction.
     */
    public UIController(final ServiceActivityEvents<ActivityCeweFotowelt> activity, FutureManager fm, ServicePermissions<ActivityCeweFotowelt> permissions) {
        super(activity, fm, permissions);
        MessageBusFactory.getStandardBus().registerServiceWeakly("STARTUPFAIL_SERVICE", CFWModuleManager.CWStartupFailService.class, this);
        performReferenceWorkarounds();
    }

    @Override
    protected CWActConfig createActionbarConfigurator() {
        // Every configurator made by this controller gets prohibitClickThroughActionMode applied
        // before it is returned, so callers never see an unconfigured one.
        CWActConfig c = new CWActConfig();
        prohibitClickThroughActionMode(c);
        return c;
    }

    @Deprecated
    private ServiceProjects mWorkaroundServiceProjects;

    public ServiceProjects getServiceProjects() {
        return mWorkaroundServiceProjects;
    }

    @Deprecated
    private void performReferenceWorkarounds() {
        // The condition only matches once ServiceProjects is exported with status Running; the
        // callback then stores the instance handed to it, with this controller passed as the owner
        // of the registration.
        Services.runOnce(this, ServiceDSL.ifExport(ServiceProjects.class, ServiceContainer.ServiceStatus.Running), ServiceProjects.class, s -> {
            mWorkaroundServiceProjects = s;
        });
    }

    @Override
    public void switchToUIStateStart(UIStates.UIDirection direction) {
        ProjectSpecifics.switchToUISStart(direction, this);
    }

    @Override
    public void switchToUIState(UIStates.UIDirection direction, final CWProject<?> project) {
        // The project's model kind id is mapped to a PhotoworldProjectType; a type not listed in
        // the switch matches no case, so no navigation happens for it.
        PhotoworldProjectType ptype = PhotoworldProjectType.fromId(project.getProjectModelKind());
        switch (ptype) {
            case PHOTOSCREEN:
            case GREETING_CARD:
            case PHOTOBOOK:
            case PRINTCREATIVE:
            case CALENDAR:
            case ADVENT_CALENDAR:
            case POSTCARD:
            case PUREBOOK:
            case MOBILECASE:
            case POSTER:
            case WALLDECO:
                // All eleven editor-based types take the same route, where ProjectSpecifics picks
                // the concrete editor state for the project.
                ProjectSpecifics.switchToUIS(direction, this, "opening editor from project manager", project, false);
                break;
            case PHOTODESK_XTCI:
                // The two print-desk types are cast to CWProjectAbstractPrints, so a project of
                // another class here would throw ClassCastException when the supplier runs.
                UIStates.setGoing(direction, this, () -> {
                    return new UIS_XTCIPrintList(this, (CWProjectAbstractPrints) project, "opening editor from project manager");
                });
                break;
            case PHOTODESK_OMS:
                UIStates.setGoing(direction, this, () -> {
                    return new UIS_DFMPrintList(this, (CWProjectAbstractPrints) project, "opening editor from project manager");
                });

                break;
        }
    }


    @Override
    public void switchToPriorState(UIStates.UIDirection direction) {
        // Null means the history holds no earlier state, so going back finishes the activity
        // instead of building a state.
        Class last = getLastStateFromHistory();
        if (last == null) {
            getActivity().finish();
            return;
        }
        if (last == UIS_Workspace.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_Workspace(this, mWorkaroundServiceProjects);
            });
            return;
        }

        // isAssignableFrom lets any subclass of UIS_Shoppingcart in the history come back as the
        // generic cart.
        if (UIS_Shoppingcart.class.isAssignableFrom(last)) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_ShoppingcartGeneric(this);
            });
            return;
        }

        if (last == UIS_MainStart.class || last == UIS_AssistentTitleCAL.class) {
            ProjectSpecifics.switchToUISStart(direction, this, "going back");
            return;
        }

        // Going back from a print list to photo selection rebuilds the selection for the same
        // prints project. The suggested format depends on which list is current: the XTCI list
        // asks its article provider together with two customization flags, while any other print
        // list uses the DFM standard format.
        if (last == UIS_Photoselection.class && getCurrentUIS() instanceof AbsUIS_PrintList) {
            // The project is read from the print list being left, so the rebuilt selection keeps
            // working on the same prints.
            final CWProjectAbstractPrints projectLambda = (CWProjectAbstractPrints) ((AbsUIS_PrintList) getCurrentUIS()).getProject();
            final boolean isKruidvat = getCEWE().getModule(CWMCustomization.class).isCustKruidvat();
            final boolean isHartlauer= getCEWE().getModule(CWMCustomization.class).isCustHartlauer();
            final String   suggestedFormatName = getCurrentUIS() instanceof UIS_XTCIPrintList ? UIS_XTCIPrintList.getStandardFormat(getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider(), isKruidvat,isHartlauer) :
                UIS_DFMPrintList.getStandardFormat();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_Photoselection<>(this, "user goes back to photodesk", getCurrentUIS().getClass(), projectLambda, suggestedFormatName);
            });
            return;
        }

        // Leaving a price list back to a print list keeps its project; the next three blocks do
        // the same for DFM, and for both lists when the current screen is UIS_EditPrint.
        if (last == UIS_XTCIPrintList.class && getCurrentUIS() instanceof AbsUIS_PriceList) {
            final CWProjectAbstractPrints projectLambda = (CWProjectAbstractPrints) ((AbsUIS_PriceList) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (last == UIS_DFMPrintList.class && getCurrentUIS() instanceof AbsUIS_PriceList) {
            final CWProjectAbstractPrints projectLambda = (CWProjectAbstractPrints) ((AbsUIS_PriceList) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (last == UIS_XTCIPrintList.class && getCurrentUIS() instanceof UIS_EditPrint) {
            final CWProjectAbstractPrints projectLambda = ((UIS_EditPrint) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (last == UIS_DFMPrintList.class && getCurrentUIS() instanceof UIS_EditPrint) {
            final CWProjectAbstractPrints projectLambda = ((UIS_EditPrint) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        // Reached only when the current screen is neither a price list nor UIS_EditPrint, so the
        // XTCI list is rebuilt with a null project; the DFM block below does the same.
        if (last == UIS_XTCIPrintList.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, null, "user goes back to photodesk");
            });
            return;
        }

        if (last == UIS_DFMPrintList.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, null, "user goes back to dfm");
            });
            return;
        }

        // Any editor subclass found in the history is handed to ProjectSpecifics as a class, which
        // decides how to reopen it.
        if (AbsUIS_Editor.class.isAssignableFrom(last)) {
            ProjectSpecifics.switchToUIS(direction, this, "user goes back to editor", last, false);
            return;
        }

        // The style and auto-generator screens have no state of their own to restore and lead back
        // to the start screen.
        if (last == UIS_MainStart.class || last == UIS_Style.class || last == UIS_AutoGenerator.class) {
            ProjectSpecifics.switchToUISStart(direction, this, "going back to startScreen");
            return;
        }
        if (last == UIS_CheckoutExpress.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_CheckoutExpress<>(this, false);
            });
            return;
        }
        if (last == UIS_MyAccount.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_MyAccount<>(this, "going back to my account");
            });
            return;
        }
        // In development mode this branch catches every history entry not matched above, including
        // UIS_AutoGenConfigurePages below, and opens the development screen.
        if (last == UIS_Development.class || getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode()) {
            UIStates.setGoing(direction, this, () -> new UIS_Development(this));
            return;
        }
        if (last == UIS_AutoGenConfigurePages.class) {
            UIStates.setGoing(direction, this, () -> new UIS_AutoGenConfigurePages(this, null, null, null, true));
            return;
        }
        // Any history class not covered by the branches above falls back to the start screen.
        ProjectSpecifics.switchToUISStart(direction, this, "going back in createPriorState()");
    }


    @Override
    public void switchToUpState(UIStates.UIDirection direction, final Class<? extends AbsUserInterfaceState> targetState) {
        // Unlike switchToPriorState, a missing history entry is treated as an error: a message
        // with the current stack trace is sent to the tracker and logged, and the app returns to
        // the start screen.
        Class lastState = getLastStateFromHistory();

        if (lastState == null) {
            String msg = "#### Illegal State. This should not happen! Something went terribly wrong while changing UI-States in the past. Going back to Startscreen" + System.getProperty("line.separator") + Objects.getStackTrace();

            HashMap<String, String> cData = new HashMap<>();
            cData.put("callstack", msg);
            SupportietyTracker.logEvent("switching exception occured somewhere", null, cData);
            LoggerFactory.getLogger(this.getClass()).error("#### Illegal State. This should not happen! Something went terribly wrong while changing UI-States in the past. Going back to Startscreen");

            ProjectSpecifics.switchToUISStart(direction, this, "going up");
            return;
        }

        // Going up from express checkout always leads to the generic cart, whatever the history
        // holds.
        if (targetState == UIS_CheckoutExpress.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_ShoppingcartGeneric(this);
            });
            return;
        }
        if (targetState == UIS_ShoppingcartGeneric.class && lastState == UIS_XTCIPrintList.class) {
            ProjectSpecifics.switchToUISStart(direction, this, "going up to startscreen");
            return;
        }

        // The current screen must be an AbsUIS_Editor holding a prints project, or these casts
        // throw. Going up toward the XTCI list opens photo selection for that project rather than
        // the list itself.
        if (targetState == UIS_XTCIPrintList.class) {
            CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_Editor) getCurrentUIS()).getProject();
            boolean isKruidvat = getCEWE().getModule(CWMCustomization.class).isCustKruidvat();
            boolean isHartlauer= getCEWE().getModule(CWMCustomization.class).isCustHartlauer();
            String suggestedFormatName = UIS_XTCIPrintList.getStandardFormat(getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider(), isKruidvat,isHartlauer);
            UIStates.setGoing(direction, this, () -> {
                return new UIS_Photoselection<>(this, "user goes back to photodesk", getCurrentUIS().getClass(), project, suggestedFormatName);
            });
            return;
        }

        // Same as above for the DFM list, except that the suggested format needs no article
        // provider or customization flags.
        if (targetState == UIS_DFMPrintList.class) {
            CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_Editor) getCurrentUIS()).getProject();
            String suggestedFormatName = UIS_DFMPrintList.getStandardFormat();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_Photoselection<>(this, "user goes back to photodesk", getCurrentUIS().getClass(), project, suggestedFormatName);
            });
            return;
        }
        // These six blocks repeat the print-list rules of switchToPriorState, keyed on the last
        // history entry rather than on targetState.
        if (lastState == UIS_XTCIPrintList.class && getCurrentUIS() instanceof AbsUIS_PriceList) {
            final CWProjectAbstractPrints projectLambda = (CWProjectAbstractPrints) ((AbsUIS_PriceList) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (lastState == UIS_DFMPrintList.class && getCurrentUIS() instanceof AbsUIS_PriceList) {
            final CWProjectAbstractPrints projectLambda = (CWProjectAbstractPrints) ((AbsUIS_PriceList) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (lastState == UIS_XTCIPrintList.class && getCurrentUIS() instanceof UIS_EditPrint) {
            final CWProjectAbstractPrints projectLambda = ((UIS_EditPrint) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (lastState == UIS_DFMPrintList.class && getCurrentUIS() instanceof UIS_EditPrint) {
            final CWProjectAbstractPrints projectLambda = ((UIS_EditPrint) getCurrentUIS()).getProject();
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, projectLambda, "user goes back to photodesk");
            });
            return;
        }

        if (lastState == UIS_XTCIPrintList.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_XTCIPrintList(this, null, "user goes back to photodesk");
            });
            return;
        }

        if (lastState == UIS_DFMPrintList.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, null, "user goes back to photodesk");
            });
            return;
        }

        // Only reached when targetState is none of the print lists or checkout handled earlier.
        if (lastState == UIS_MainStart.class) {
            ProjectSpecifics.switchToUISStart(direction, this, "going up to startscreen");
            return;
        }

        // Transfer, download, printer choice and the success screen all lead up to the DFM list
        // with no project attached.
        if (targetState == UIS_Upload.class || targetState == UIS_Download.class || targetState == UIS_PrinterChooser.class || targetState == UIS_Transfer_Successful.class) {
            UIStates.setGoing(direction, this, () -> {
                return new UIS_DFMPrintList(this, null, "user goes back to photodesk");
            });
            return;
        }

        // The superclass is compared exactly, so only direct subclasses of AbsUIS_PriceList and
        // UIS_Editor match. The current screen is cast to AbsUIS_PriceList, and its project is
        // routed through switchToUIState, so the project type chooses the editor to return to.
        if (targetState.getSuperclass() == AbsUIS_PriceList.class && lastState.getSuperclass() == UIS_Editor.class) {
            switchToUIState(direction, ((AbsUIS_PriceList) getCurrentUIS()).getProject());
            return;
        }

        if (lastState == UIS_AutoGenConfigurePages.class) {
            UIStates.setGoing(direction, this, () -> new UIS_AutoGenConfigurePages(this, null, null, null, true));
            return;
        }


        // Final fallback: in development mode the development screen, otherwise the start screen.
        if (getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode()) {
            UIStates.setGoing(direction, this, () -> new UIS_Development(this));
        } else {
            ProjectSpecifics.switchToUISStart(direction, this, "going up");
        }
    }

    @Override
    public void switchToUIStateShoppingCart(UIStates.UIDirection direction) {
        // Always opens the generic cart, never UIS_Shoppingcart itself.
        UIStates.setGoing(direction, this, () -> new UIS_ShoppingcartGeneric(this));
    }

    @Override
    public CWWorkspace getWorkspace() {
        // The workspace belongs to the CWMWorkspace module, reached through the module manager
        // from getCEWE.
        return getCEWE().getModule(CWMWorkspace.class).getWorkspace();
    }


    @Override
    public ApplicationCeweFotowelt getApplication() {
        // The typed application comes from the activity, so this needs a live activity.
        return getActivity().getWDYApplication();
    }

    public AbstractCartManager getShoppingcart() {
        // The cart manager belongs to the CWMCart module rather than to this controller.
        return getCEWE().getModule(CWMCart.class).getCartmanager();
    }

    /**
     * Inner class, so each instance belongs to a controller and is what
     * createActionbarConfigurator returns.
     */
    public class CWActConfig extends UIController.CWActionbarConfigurator {

        /**
         * Swaps the action bar menu for the create-suggestion menu and binds the click handler to
         * its action item; returning the configurator allows chained calls.
         */
        public CWActionbarConfigurator showCreateSuggestion(StandardActionbarConfigurator.OnMenuItemClicked clicked) {
            setActionbarMenu(R.menu.main_activity_actions_create_photobook);
            addAction(R.id.action_create_sugestion, clicked);
            return this;
        }

    }

    /**
     * Both branches navigate in the Backward direction: on goes to the development screen, off
     * goes to the start screen.
     */
    public void changeModeDev(final boolean devMode) {
        if (devMode) {
            UIStates.setGoing(UIStates.UIDirection.Backward, this, () -> new UIS_Development(this));
        } else {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, this, "change dev mode");
        }
    }

    @Override
    @Deprecated
    public CFWModuleManager getCEWE() {
        // Every getModule call in this class goes through here, so all modules come from the
        // application's module manager.
        return getApplication().getCEWEModuleManager();
    }

    @Override
    public void restartModules() {
        getActivity().restartModules();
    }

    @Override
    public void resetApplication() {
        // The setup kind is marked as CHANGED_PARTNER before anything is reset; the fingerprint is
        // then removed, and the application is reset before the activity.
        SetupProgress.setSetupKind(SetupProgress.SetupKind.CHANGED_PARTNER);

        new ManagementTools(this).removeAdjustFingerPrint();

        getApplication().reset();
        getActivity().reset();

    }

    // Reads a static field of the app's generated BuildConfig class via reflection.
    public static Object getBuildConfigValue(Context context, String fieldName) {
        // The class name is built from the package name, so a package "com.example" looks up
        // "com.example.BuildConfig". get(null) reads a static field. A missing class or field, or
        // an inaccessible field, is printed and the method returns null, so callers must handle
        // null. A non-static field would make get(null) throw NullPointerException, which is not
        // caught here.
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isDebug() {
        // Always false for this controller, whatever the build configuration says.
        return false;
    }
}
