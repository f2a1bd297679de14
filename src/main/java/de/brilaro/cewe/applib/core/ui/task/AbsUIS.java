/*
 * Base class for the app's user interface states, sharing navigation, side-menu building and
 * project opening across its subclasses. Each state starts ThreadObserver2 on its controller when
 * it is built and again on resume, and stops it on pause. A signed lock counter gates the
 * navigating actions: while any caller has disallowed switching, back, up, cart, start screen,
 * project opening and the guarded side-menu items do nothing. Opening a project runs on a forked
 * thread: it loads the project, checks its articles, switches forward on the main thread and keeps
 * a waiting dialog until the state has been replaced. The standard side menu is built from
 * resource flags, a blocking account-link lookup and, in development mode, extra developer items.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ThreadObserver2;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewSideMenuModern;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

/**
 * Generic in the controller type that drives it and the activity type that getActivity casts to;
 * subclasses supply the concrete state logic.
 */
public abstract class AbsUIS<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends AbsUserInterfaceState<UICtrl> {

    private static final boolean OPTION_PROJECTS_ALWAYS_ENABLED = true;

    /**
     * Looked up with the runtime class, so log output is attributed to the concrete subclass
     * rather than to this base class.
     */
    private Logger mLogger = LoggerFactory.getLogger(this.getClass());

    /**
     * Lock count for state switching. 0 means unlocked, each disallow subtracts one, each allow
     * adds one, and switching is permitted only while the value is zero or more.
     */
    private final AtomicInteger mStateSwitchAllowed = new AtomicInteger(0);

    /**
     * Empty so that subclasses with nothing to free need not override it.
     */
    @Override
    protected void release() {
        /*
         * NOP default implementation, so subclasses need not always override this
         */
    }

    /**
     * Creates the state and starts observing the threads of the controller.
     *
     * @param controller the current controller
     */
    public AbsUIS(UICtrl controller, String name, View... actionbarItems)
            throws SwitchingException {
        super(controller, name, actionbarItems);
        // Observing starts as soon as the state exists. After that, activityOnPause stops it and
        // activityOnResume starts it again, so the observer follows the activity lifecycle.
        ThreadObserver2.getInstance().startObserving(getController());

    }

    public UIController.CWActionbarConfigurator getActionbarConfigurator() {
        // Cast to the app-specific configurator type; a controller that returns another
        // configurator type makes this throw ClassCastException.
        return (UIController.CWActionbarConfigurator) mController.getActionbarConfigurator();
    }

    /**
     * The default implementation is {@link UIController#getScreenOrientationDefault()}
     */
    @Override
    public int getScreenOrientation() {
        // Subclasses override this to fix an orientation; otherwise the controller's default
        // applies.
        return mController.getScreenOrientationDefault();
    }

    public Context getContext() {
        // mContext is inherited from the superclass and is also used directly by the side-menu
        // builders below.
        return mContext;
    }

    public UICtrl getController() {
        return mController;
    }

    /**
     * Returns the in-memory transient storage. It is the duty of the UIS to guarantee
     * that they use unique keys for saving objects.
     */
    public Map<String, Object> getTransientStorage() {
        return MemSessionProviderBuilder.getMap("transient");
    }

    /**
     * The list of property maps this kind of state keeps while the app runs (e.g. the projects an
     * editor was left for, so coming back reopens them); null when none is kept.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ListenableFuture<List> loadPropertiesTransient() {
        // The double cast through a wildcard turns the loaded future into one over a raw List. The
        // key "properties" and the runtime class are the same pair that savePropertiesTransient
        // passes.
        return (ListenableFuture<List>) (ListenableFuture<?>) getController().loadDataTransient("properties", getClass());
    }

    @SuppressWarnings("rawtypes")
    protected void savePropertiesTransient(List properties) {
        // Passes the runtime class rather than AbsUIS, so each state subclass supplies its own
        // class argument.
        getController().saveDataTransient("properties", getClass(), properties);
    }


    protected int getAppNameResource() {
        return getController().getApplication().getAppNameResource();
    }

    public TypedMap getCEWEConfiguration() {
        // Reads the configuration held by the configuration module of the controller's module
        // manager.
        return getCEWE().getModule(CWMConfiguration.class).getConfiguration();
    }

    public CWModuleManager getCEWE() {
        return getController().getCEWE();
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Unchecked cast to the Activity type parameter; a mismatch surfaces as ClassCastException
     * where the result is used as that type.
     */
    public Activity getActivity() {return (Activity) getController().getActivity();}

    public void openWorkspaceProject(CWWorkspace workspace, String projectId) {
        // Delegates with no completion callback.
        openWorkspaceProject(workspace, projectId, null);
    }

    /**
     * Loads the given project from the specified workspace. While loading a progress indicator
     * is shown.
     *
     * onCloseOrFail will be called once loading has finished or failed.
     *
     * @param workspace
     * @param projectId
     * @param onCloseOrFail
     */
    public void openWorkspaceProject(CWWorkspace workspace, String projectId,
                                     Runnable onCloseOrFail) {
        // Editor states never open another project from here; the method returns before
        // onCloseOrFail is used.
        if (this instanceof AbsUIS_Editor) {
            // if we are in editor, don't jump in another project
            return;
        }

        // Also returns without running onCloseOrFail while a switch lock is held.
        if (!isStateSwitchAllowed()) {
            return;
        }
        AbsCWMWorkspace moduleWorkspace = getCEWE().getModule(AbsCWMWorkspace.class);
        // When the workspace service's isSafeToModify check fails, the else branch shows a message
        // instead of loading.
        if (moduleWorkspace.getServiceWorkspace().isSafeToModify(projectId)) {
            // Kept so that the finally block can compare the controller's current state with this
            // instance from inside the lambda.
            final AbsUIS fthis = this;
            // The load, the check and the switch decision all run off the calling thread; only
            // dialogs and the state switch are handed to the main thread.
            Forked.fork(() -> {
                // Set only by the main-thread runnable that starts the switch, so the finally
                // block knows whether to wait for this state to be replaced.
                AtomicBoolean jumping = new AtomicBoolean();
                // Created for the whole load and released in the finally block on every path,
                // including the early returns.
                WaitingDialog wd = new WaitingDialog(getContext(), true, Thread.currentThread());
                Result<? extends CWProject<?>, DSErr> rr = workspace.load(projectId);
                try {
                    try {
                        // Downloads what the project requires before the article check, so the
                        // check runs against the prepared project.
                        ProjectSpecifics.downloadRequirements(mController, rr.get());
                        // When an article is missing, isArticleAvailable has already queued a hint
                        // dialog and no switch happens; the finally block still runs the callback
                        // and releases the waiting dialog.
                        if (isArticleAvailable(mController, rr.get())) {
                            main.ran(() -> {
                                jumping.set(true);
                                // Passes the loaded project to the forward switch so the next
                                // state receives it.
                                mController.switchToUIState(UIStates.UIDirection.Forward, rr.get());
                            });
                        }
                    } catch (InterruptedException e){
                        // it is ok to return here, the finally block is always executed
                        return;
                    } catch (Throwable e) {
                        // Failures whose cause chain holds an interrupt are treated like a plain
                        // interrupt: no dialog, only the finally block.
                        if (Interrupt.traceContainsInterrupt(e)) {
                            // it is ok to return here, the finally block is always executed
                            return;
                        }
                        try {
                            // The error dialog is built on the main thread. matchTrace receives
                            // one fallback handler from Lang.unmatched and typed handlers;
                            // interrupted or ignored async errors, InterruptedException and
                            // CancellationException get handlers that show nothing.
                            main.ran(() -> Lang.matchTrace(e
                                    , Lang.unmatched(v -> {
                                        // Fallback case: a generic error dialog with a source-name
                                        // provider and an internet-error callback bound to the
                                        // controller.
                                        Dlg.fixShowError(getContext(),
                                                e,
                                                Optional.some(new DefaultSourceNameProvider()),
                                                Optional.some(
                                                        new CWInternetErrorCallback(mController))
                                        );
                                        return Result.none();
                                    })
                                    , Lang.is(DSErr.class, DSErr.DSErrType.UnsupportedProtocolVersion, v -> {
                                        // For an unsupported protocol version, the failure is
                                        // logged and a dialog offers to open the app store or to
                                        // close.
                                        LoggerFactory.getLogger(getClass())
                                                .warn("failed to open ", v);
                                        Dlg.buildMessage(getContext())
                                                .setMessage(TextRes.from(
                                                        R.string.online_projects_unsupported_version))
                                                .addButton(R.string.updater_btn_to_store,
                                                        dr -> {
                                                            Compat.openAppStore((AbsActivityCewe)getActivity());
                                                        }
                                                )
                                                .addButtonClose(Dialog::dismiss)
                                                .create().show();
                                        return Result.none();
                                    })
                                    , Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted,
                                            v -> Result.none())
                                    , Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored,
                                            v -> Result.none())
                                    , Lang.is(InterruptedException.class, v -> Result.none()),
                                    Lang.is(CancellationException.class, v -> Result.none())
                            ));
                        } catch (InterruptedException e1) {
                            //swallowed
                        }
                    }
                } finally {
                    try {
                        // The callback is posted through main.ran whether loading succeeded,
                        // failed or was interrupted.
                        if (onCloseOrFail != null) {
                            main.ran(onCloseOrFail);
                        }
                        if (jumping.get()) {
                            // After a switch has started, this polls every 20 ms until the
                            // controller's current state is no longer this one, so the waiting
                            // dialog stays until the next state has replaced it. An interrupt ends
                            // the wait early.
                            while (getController().getCurrentUIS().equals(fthis)) {
                                Thread.sleep(20);
                            }
                        }
                    } catch ( InterruptedException e ) {
                        //swallowed
                    }
                    // Released last, after the callback and the wait.
                    wd.release();
                }
            });
        } else {
            // Here the callback runs directly on the calling thread, right after the message is
            // shown.
            Dlg.showMessage(getContext(), "Die Online-Sicherung wird gerade bearbeitet. Das Projekt kann solange nicht bearbeitet werden.");

            if (onCloseOrFail != null) {
                onCloseOrFail.run();
            }
        }
    }

    /**
     * Returns whether all articles of the project are available.
     *
     * @param controller the UIController, needed for the Dialog
     * @param project the Project, which should be checked.
     * @return true if this project is ready for editing, false otherwise.
     */
    protected boolean isArticleAvailable(UIController controller, CWProject<?> project) {
        // A null controller or a null project counts as unavailable and shows no dialog.
        if ( controller == null
                || project == null ) {
            Log.i(getClass().getSimpleName(),"Whaaat? Project or controller is null! How can this happen?");
            return false;
        }

        ArticleProvider articleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

        // A null list counts as available, and so does an empty one, because the loop never runs.
        List<Integer> articleIds = project.getArticleIds();
        if ( articleIds != null ) {
            for (Integer articleId : articleIds) {
                // Stops at the first missing article, so at most one hint dialog is shown.
                // Example: with ids 10, 20 and 30 where 20 is missing, it checks 10, shows the
                // hint for 20, returns false and never checks 30.
                boolean available = isArticleAvailable(controller, articleProvider, articleId);
                if (!available) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if the given article is only currently not available. False by default.
     *
     * @param articleId
     * @return
     */
    protected boolean isArticleWhichCanBeCurrentlyNotAvailable(int articleId) {
        // Hook: subclasses return true for articles whose absence is temporary, which changes the
        // hint text in the dialog below.
        return false;
    }

    /**
     * Returns true if the article is in the articleProvider, otherwise shows a hint dialog
     * and returns false.
     *
     * @param controller
     * @param articleProvider
     * @param articleId
     * @return
     */
    protected boolean isArticleAvailable(UIController controller, ArticleProvider articleProvider, int articleId) {
        if ( articleProvider.hasArticle(articleId) ) {
            return true;
        }


        // The dialog is handed to the main thread, and this method returns false at once without
        // waiting for the user to dismiss it.
        main.run(() -> {
            final DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());

            builder.setTitle(TextRes.from(R.string.message_title_hint));
            // Chooses between the temporarily-unavailable message and the unsupported-category
            // message.
            if ( isArticleWhichCanBeCurrentlyNotAvailable(articleId) ) {
                builder.setMessage(TextRes.from(R.string.pl_currently_not_available_category));
            } else {
                builder.setMessage(TextRes.from(R.string.pl_unsupported_category));
            }
            // Not cancelable, so the dialog closes only through the okay button.
            builder.setCancelable(false);

            builder.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        });

        return false;
    }

    public boolean isLandscape() {
        // Compares the measured sizes of the content view. Equal sizes count as not landscape,
        // including 0 by 0 before the first measure pass.
        return mController.getContentView().getMeasuredWidth() > getController().getContentView().getMeasuredHeight();
    }

    /**
     * Can be called to disable a switching state action which may be unwanted, because the user
     * already touched one button or two.
     *
     * @param allow true if state switching allowed, false if it should not be allowed
     */
    public void setStateSwitchAllowed(boolean allow) {
        if ( allow ) {
            // getAndIncrement returns the value before the increment. Example: after one disallow
            // the count is -1, this returns -1 and leaves 0, so switching is allowed again. After
            // two disallows, one allow leaves -1 and switching stays blocked.
            int cnt = mStateSwitchAllowed.getAndIncrement(); //+1
            // In debug builds, allowing while already unlocked (previous value 0 or more) throws.
            // In other builds the count rises above zero, and a later single disallow then only
            // brings it back to 0, so switching stays allowed.
            if ( getController().isDebug() && cnt >= 0 ) {
                throw new IllegalStateException("allowing state switch without having disallowed it before likely is an error. How is the lock-count kept balanced?");
            }
        } else {
            // Each disallow needs one later allow to restore switching.
            mStateSwitchAllowed.getAndDecrement(); //-1
        }
    }

    /**
     * checks if some locking is in place. If not, then switching can be allowed.
     */
    public boolean isStateSwitchAllowed() {
        // Zero or a positive value means no disallow is outstanding.
        return mStateSwitchAllowed.get() >= 0;
    }

    protected void goBackToPriorUIState() {
        // Like the other navigation helpers here, this does nothing while switching is locked.
        if (!isStateSwitchAllowed()){
            return;
        }
        String message = "user has pressed back on " + getName();
        // Moves to the controller's prior state, passing the Backward direction.
        mController.switchToPriorState(UIStates.UIDirection.Backward);
    }

    protected void goBackUpAction() {
        if (!isStateSwitchAllowed()){
            return;
        }
        // Uses the class of the controller's current state as the starting point of the up step.
        Class fth = mController.getCurrentUIS().getClass();
        mController.switchToUpState(UIStates.UIDirection.Backward, fth);
    }

    /**
     * Tell the UIController to show the shoppingcart.
     * May forward back or forwards.
     *
     * @param backward
     */
    protected final void gotoShoppingcart(boolean backward) {
        if (!isStateSwitchAllowed()) {
            return;
        }
        // The flag only picks the direction passed to the controller; the target is the shopping
        // cart either way.
        if (backward) {
            mController.switchToUIStateShoppingCart(UIStates.UIDirection.Backward);
        } else {
            mController.switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
        }
    }

    /**
     * Tell the UIController to show the Startscreen.
     *
     * May forward back or forwards.
     *
     * @param backward
     */
    protected final void gotoStartscreen(boolean backward) {
        if (!isStateSwitchAllowed()) {
            return;
        }
        // Same mapping as gotoShoppingcart, with the start screen as the target.
        if (backward) {
            mController.switchToUIStateStart(UIStates.UIDirection.Backward);
        } else {
            mController.switchToUIStateStart(UIStates.UIDirection.Forward);
        }
    }

    /**
     * Called by most side-menu actions before they act; the home item does not call it.
     */
    protected void onSideMenuItemSelected() {
        /*
         * If a UIS needs to do some stuff while closing the menu
         * i.e. save something, then override that method
         */
    }

    /**
     * Each side-menu factory returns a new item. Where a click action checks the switch lock, it
     * does so when clicked, not when the item is built.
     */
    protected IOnClickRunnable getSideMenuItemHome() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            // clear the saved start screen selection
            UtilStartscreenNew.clearSavedStartScreenSelectionState(mContext);
            mController.switchToUIStateStart(UIStates.UIDirection.Backward);
        });
    }

    protected IOnClickRunnable getSideMenuItemProjects() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_project, R.string.nav_open, () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            // The forward switch goes through UIStates.setGoingForward, with UIS_Workspace::new as
            // the state factory along with the controller and ServiceProjects classes.
            UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
        });
    }

    protected IOnClickRunnable getSideMenuItemShoppingCart() {
        ViewMenuItemIconText.MenuItemIconText item = new ViewMenuItemIconText.MenuItemIconText(R.drawable.menu_icon_cart, R.string.cart, () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            mController.switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
        });
        // Computed once when the item is built, so the item stays disabled or enabled until the
        // menu is rebuilt, even if the cart changes in the meantime.
        item.enabled = !getController().getCEWE().getModule(CWMCart.class).isCartEmpty();
        return item;
    }

    /**
     * Blocks the calling thread until the background lookup completes. Returns the account target
     * URL, or null when there is none or the wait fails.
     */
    public static String getMyAccountLink(XTCIService xtci) {
        final SettableFuture<String> result = SettableFuture.create();
        // Exec.inBackground runs the request; XTCI failures become a DSErr result instead of
        // escaping the task.
        Task.create(Exec.inBackground(), () -> {
            try {
                return Result.ok(xtci.getOrderingDetails());
            } catch (XTCIException | XTCIServiceException e) {
                return Result.err(DSErr.auto(e));
            }
        }).whenDone(Exec.inBackground(), rs -> {
            // Only an ok result whose first client strategy exception names "goto_url" yields a
            // target. A null or empty list, any other strategy or an error result falls through to
            // null.
            if (rs.isOk()) {
                OrderingDetailsResponse r = rs.get();
                ClientStrategyExceptions exes = r.getContent().getClientStrategyExceptions();
                if (exes != null) {
                    List<ClientStrategyException> list = exes.getClientStrategyExceptions();
                    if (list != null && list.size() > 0) {
                        // Only the first entry is considered; later entries are ignored.
                        ClientStrategyException strategy = list.get(0);
                        if ("goto_url".equals(strategy.getMyAccountStrategy())) {
                            result.set(strategy.getMyAccountTarget());
                            return Result.none();
                        }
                    }
                }
            }
            // Setting null on every other path lets result.get below complete in every case.
            result.set(null);
            return Result.none();
        });

        try {
            // Waits without a timeout.
            return result.get();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
        // Reached when the wait was interrupted or failed with an ExecutionException.
        return null;
    }

    protected IOnClickRunnable getSideMenuItemPricelist(CWProject project) {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_pricelist, R.string.nav_prices,
                () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            // Passes an empty string, the controller's standard price-list categories, null and
            // the project, which may itself be null.
            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "",
                    mController.getPriceListCategoriesForStandardSideMenu(), null, project);
        });
    }

    protected IOnClickRunnable getSideMenuItemInfo() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, R.string.nav_info, () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            // Info and customer service both build UIS_Info and differ only in the int argument: 1
            // here, 0 in getSideMenuItemCustomerService.
            setGoingForward(new OnSwitchState() {
                @Override
                public AbsUserInterfaceState switchState() throws SwitchingException {
                    return new UIS_Info(mController, 1);
                }
            });
        });
    }

    protected IOnClickRunnable getSideMenuItemMyAccount() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_account, R.string.nav_account,
                () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            // Delegates the forward switch to ProjectSpecifics.
            ProjectSpecifics.switchToUISMyAccount(UIStates.UIDirection.Forward, mController);
        });
    }

    /**
     * Used instead of the in-app account item when getMyAccountLink found a URL. Clicking opens
     * that URL in a browser rather than switching state.
     */
    protected IOnClickRunnable getSideMenuItemMyAccountExternalWebsite(String url) {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_account,
                R.drawable.ic_open_in_new, R.string.nav_account,
                () -> {
                    if (!isStateSwitchAllowed()){
                        return;
                    }
                    onSideMenuItemSelected();
                    mController.openBrowser(getContext(), url);
                });
    }

    protected IOnClickRunnable getSideMenuItemCustomerService() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_support, R.string.customer_service,
                () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            setGoingForward(new OnSwitchState() {
                @Override
                public AbsUserInterfaceState switchState() throws SwitchingException {
                    return new UIS_Info(mController, 0);
                }
            });
        });
    }

    /**
     *
     *
     * @param showHome true if current screen is not startscreen. (home button should be shown)
     * @return a list with the default item for the side menu
     */
    protected List<IOnClickRunnable> getStandardSideMenuItems(boolean showHome, CWProject project) {
        // Builds the items in a fixed order: home, projects, cart, price list, info, customer
        // service and then at most one account item, each gated by a boolean resource.
        Context cxt = this.mContext;
        final Resources r = cxt.getResources();
        List<IOnClickRunnable> items = new ArrayList<>();
        // The home item needs both the caller's flag and its resource flag.
        if (showHome && r.getBoolean(R.bool.sidemenuitem_home_visible)) {
            items.add(getSideMenuItemHome());
        }
        if (r.getBoolean(R.bool.sidemenuitem_projects_visible)) {
            items.add(getSideMenuItemProjects());
        }
        if (r.getBoolean(R.bool.sidemenuitem_shopping_cart_visible)) {
            items.add(getSideMenuItemShoppingCart());
        }

        if (r.getBoolean(R.bool.sidemenuitem_pricelist_visible)) {
            items.add(getSideMenuItemPricelist(project));
        }

        if (r.getBoolean(R.bool.sidemenuitem_info_visible)) {
            items.add(getSideMenuItemInfo());
        }

        if ( r.getBoolean(R.bool.sidemenuitem_customer_service_visible) ) {
            items.add(getSideMenuItemCustomerService());
        }

        XTCIService xtci = getController().getCEWE().getModule(CWMXTCIService.class).getXTCI();
        // Blocks here on the account-link request, so building the standard menu waits for that
        // call to finish.
        String strategy = getMyAccountLink(xtci);
        // The in-app account item is used only when its flag is set and no external link was
        // found. Otherwise the external website item is added, but only when a link was found.
        if (r.getBoolean(R.bool.sidemenuitem_my_account_visible) && strategy == null) {
            // Example: with the flag true and no link, the in-app item is added; with a link, the
            // external item is added whatever the flag; with the flag false and no link, no
            // account item appears.
            items.add(getSideMenuItemMyAccount());
        } else if (strategy != null) {
            items.add(getSideMenuItemMyAccountExternalWebsite(strategy));
        }
        return items;
    }

    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemDeveloperView() {
        // Developer items use literal titles instead of string resources, and all of them use the
        // info icon.
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Developer View",
                () -> {
            if (!isStateSwitchAllowed()){
                return;
            }
            onSideMenuItemSelected();
            ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, mController);
        });
    }

    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemDeveloperSettings() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Developer Settings",
                () -> {
            // No switch-lock check here; the action opens ViewManagementConsole as a dialog over
            // the current state.
            onSideMenuItemSelected();
            ViewManagementConsole.showAsDialog(mController);
        });
    }

    /*
     * This item allows the developer to leave the developer mode.
     */
    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemLeaveDeveloperMode(final boolean showHome) {
        // The click rebuilds the menu with getStandardSideMenu, which calls
        // getDevelopmentModeSideMenuItems again. With the flag now false the developer items are
        // dropped, and no project is passed to the rebuilt menu.
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Leave Developer Mode",
                () -> {
            onSideMenuItemSelected();

            // Persist leaving of development mode:
            CWMConfiguration config= getController().getCEWE().getModule(CWMConfiguration.class);
            // The flag is switched off and committed so that the change persists. If commit throws
            // IOException, the stack trace is printed and the menu is still rebuilt.
            config.getPhotoworldConfiguration().setDevelopmentMode(false);
            try {
                config.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Set side menu without all developer mode items
            getActionbarConfigurator().enableSideMenu(getStandardSideMenu(showHome)).apply();
        });
    }

    /**
     * Returns all menu items that should be displayed when using the developer mode.
     *
     * @param showHome Show the item in the side menu that switches to the start screen
     *
     * @return list of menu item to display
     */
    protected List<IOnClickRunnable> getDevelopmentModeSideMenuItems( boolean showHome ) {
        List<IOnClickRunnable> items = new ArrayList<>();

        // Returns an empty list when development mode is off, so callers can append the result
        // unconditionally.
        if( getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode() ) {
            items.add( getSideMenuItemDeveloperView() );
            items.add( getSideMenuItemDeveloperSettings() );
            items.add( getSideMenuItemLeaveDeveloperMode( showHome ));
        }

        return items;
    }

    /**
     * @param homeItemVisible true if the item to show the startscreen should be added
     *
     * @return the side menu.
     */
    public View getStandardSideMenu(boolean homeItemVisible ) {
        // Builds the menu without a project, so the price-list item receives null.
        return getStandardSideMenu(homeItemVisible, null);
    }

    public View getStandardSideMenu(boolean homeItemVisible, CWProject project) {
        List<IOnClickRunnable> items = new ArrayList<>();
        items.addAll(getStandardSideMenuItems(homeItemVisible, project));
        // Developer items always follow the standard ones.
        items.addAll(getDevelopmentModeSideMenuItems(homeItemVisible));
        // The controller supplies the header close button for the menu view.
        return new ViewSideMenuModern(getContext(), getController().getSideMenuHeaderCloseButton(), items);
    }

    public static int generateViewId() {
        return Compat.generateViewId();
    }

    public static void destroyRecursive(List<View> comps) {
        // Walks the list from last to first. Each entry stays where it is while its own subviews
        // are cleared.
        for (int i = comps.size()-1; i>=0;i--) {
            destroyRecursive(comps.get(i));
        }
    }

    /**
     * recursively removes all children.
     *
     * Leaves the current component as it is, but will clean all subviews.
     *
     * @param component
     */
    public static void destroyRecursive(View component) {

        // Views that are not groups are left untouched.
        if (component instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) component;
            {
                // Children are emptied depth first, from last to first, before removeAllViews
                // detaches them from this group; the group itself stays attached to its parent.
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    destroyRecursive(vg.getChildAt(i));
                }
                vg.removeAllViews();

            }
        }
    }

    @Override
    public void activityOnResume() {
        super.activityOnResume();
        // Restarts the observing that activityOnPause stopped.
        ThreadObserver2.getInstance().startObserving(getController());
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();
        // Stops observing while paused; the constructor and activityOnResume start it.
        ThreadObserver2.getInstance().stopObserving();

    }

}
