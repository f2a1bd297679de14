/*
 * A UI state shown after an order that offers to upload the ordered projects to the cloud source.
 * The constructor stores the purchase data, registers the screen with analytics, builds the
 * advertisement view and starts updateYesButton. That method works out the Yes button's caption
 * and action in a background task and applies them on the main thread. The No button moves
 * backward to the start state, while back and the action bar's up action return to the
 * order-success state with the same purchase data. A successful login from the Yes button runs
 * updateYesButton again, so the button can switch to the upload action.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCMP;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;

import java.util.Map;
import java.util.Set;

import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class UIS_Advertisement_CMP<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    private ViewAdvertisementCMP mViewAdvertisementCMP;

    /**
     * The purchase result, map, session and order id string are kept to rebuild the order-success
     * state in goBackToOrderSuccess; the map and session also drive the Yes button.
     */
    private XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;
    private Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
    private String mSession;
    private String mOrderIdStrings;


    public UIS_Advertisement_CMP(UICtrl controller, String stateIdentifier,
                                 XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                 Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
                                 String session, String orderIdStrings)
            throws SwitchingException {
        super(controller, stateIdentifier);

        mPurchaseResult = purchaseResult;
        mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
        mSession = session;
        mOrderIdStrings = orderIdStrings;

        // Reports this state's simple class name as the active screen for the activity.
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(
                getClass().getSimpleName(), controller.getActivity());

        mViewAdvertisementCMP = new ViewAdvertisementCMP(controller);

        mViewAdvertisementCMP.setTitleText(getRString(R.string.cmp_advertisement_title));
        mViewAdvertisementCMP.setDescription(getRString(R.string.cmp_advertisement_description));
        updateYesButton(mOrderInformationToProjectIdsMap, session);
        // No leaves without uploading and moves backward to the start state.
        mViewAdvertisementCMP.setButtonNoListener((view ->
                ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController())));

        this.addView(mViewAdvertisementCMP);

        initActionbar();
    }

    /**
     * Starts the background computation and applies its caption and listener on the main thread,
     * but only for an ok result. Meanwhile a "..." placeholder caption is posted. An error result
     * leaves whatever caption is currently shown.
     */
    private void updateYesButton(Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session) {
        createYesButtonData(orderInformationToProjectIdsMap, session).whenDone(Exec.inMain(), (r) -> {
            if (r.isOk()) {
                mViewAdvertisementCMP.setButtonYesListener(r.get().listener);
                mViewAdvertisementCMP.setButtonYesText(r.get().captionId);
            }
            // The continuation returns Result.none() because nothing chains on it.
            return Result.none();
        });
        // Posted through mController, so it runs on the UI thread; the task's result is applied
        // separately through Exec.inMain.
        mController.post(() -> mViewAdvertisementCMP.setButtonYesText("..."));
    }

    /**
     * Picks the Yes setup in the background. Upload is chosen when the cloud source is online, or
     * when it authenticates with a refresh token from the XTCI session. Login is chosen when the
     * session links a user but that authentication fails. Register-and-login is chosen when the
     * session links no user. When the source is missing, the caption still reads
     * register-and-login but a click panics.
     */
    private Task<ButtonData> createYesButtonData(Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session) {
        // Fetched on the calling thread and captured by the push calls inside the click actions.
        AbsAnalyticsCewe analytics = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
        return Task.create(Exec.inBackground(), () -> {
                    if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {
                        // await() blocks this background thread until the online check finishes.
                        if (SM.get().getSourceBySourceId("SourceCWCloud").get().isOnline(getController()).await().get()) {
                            // Authenticate is successfully finished
                            return Result.ok(new ButtonData(R.string.cmp_advertisement_button_upload,
                                    (v) -> {
                                        // connect to XTCI Service
                                        SourceCWCloud.connectToXTCI_ff(getController());
                                        // For each order type, every project id in its set is
                                        // pushed to the workspace service through
                                        // mController.post, and then the state moves forward to
                                        // the workspace. A project id listed under two types is
                                        // pushed twice.
                                        for (DTOrderInformation.CWOrderInfomation orderInformationType : orderInformationToProjectIdsMap.keySet()) {
                                            for (String projectId : orderInformationToProjectIdsMap.get(orderInformationType)) {
                                                mController.post(() -> {
                                                    getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace()
                                                            .push(projectId, getContext(), analytics);
                                                });
                                            }
                                        }
                                        UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
                                    }
                            ));
                        } else {
                            // SourceCWCMP is not online, so user need to login || register to CMP
                            if (SourceCWCloud.isUserConnectedViaXTCISession(getController(), session)) {
                                // If user is connected to CMP via XTCI, he just need sign in
                                JSONObject refreshToken = SourceCWCloud.getCMPRefreshTokenViaXTCISession(getController(), session);
                                // The refresh token from the XTCI session lets the source
                                // authenticate without user input, and an ok result gives the same
                                // upload action as the online branch.
                                if (((SourceCWCloud) SM.get().getSourceBySourceId("SourceCWCloud").get()).authenticate(getController(), refreshToken).isOk()) {
                                    // direct upload
                                    return Result.ok(new ButtonData(R.string.cmp_advertisement_button_upload, (v) -> {
                                                // connect to XTCI Service
                                                SourceCWCloud.connectToXTCI_ff(getController());
                                                for (DTOrderInformation.CWOrderInfomation orderInformationType : orderInformationToProjectIdsMap.keySet()) {
                                                    for (String projectId : orderInformationToProjectIdsMap.get(orderInformationType)) {
                                                        mController.post(() -> {
                                                            getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace()
                                                                    .push(projectId, getContext(), analytics);
                                                        });
                                                    }
                                                }
                                                UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
                                            }
                                    ));
                                } else {
                                    //  user enters credentials
                                    return Result.ok(new ButtonData(R.string.cmp_advertisement_button_login,
                                            (v) ->
                                                    SM.get().getSourceBySourceId("SourceCWCloud").get()
                                                            .login((ContextProvider) mController)
                                                            .whenDone(Exec.inBackground(), (r) -> {
                                                                // connect to XTCI Service
                                                                SourceCWCloud.connectToXTCI_ff(getController());
                                                                // The XTCI connection is tried after any login
                                                                // attempt, but only a successful login recomputes
                                                                // the button so its caption can change to upload.
                                                                if (r.isOk()) {
                                                                    updateYesButton(orderInformationToProjectIdsMap, session);
                                                                }
                                                                return Result.none();
                                                            })
                                    ));
                                }

                            } else {
                                //  sign up & sign in
                                return Result.ok(new ButtonData(R.string.cmp_advertisement_button_register_and_login,
                                                (v) -> SM.get().getSourceBySourceId("SourceCWCloud").get()
                                                        .login((ContextProvider) mController)
                                                        .whenDone(Exec.inBackground(), (r) -> {
                                                            // connect to XTCI Service
                                                            SourceCWCloud.connectToXTCI_ff(getController());
                                                            // Same handling as the credentials branch: a
                                                            // successful login recomputes the button.
                                                            if (r.isOk()) {
                                                                updateYesButton(orderInformationToProjectIdsMap, session);
                                                            }
                                                            return Result.none();
                                                        })

                                        )
                                );
                            }
                        }
                    } else {
                        // SourceCMP isn't present
                        return Result.ok(new ButtonData(R.string.cmp_advertisement_button_register_and_login,
                                (v) -> {
                                    // Without the cloud source the caption still reads
                                    // register-and-login, but clicking throws a Panic.
                                    throw new Panic("SourceCMP is not present!");
                                }));
                    }
                }
        );
    }

    /**
     * The advertisement view is the only child and receives this state's full bounds and measure
     * specs.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mViewAdvertisementCMP.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewAdvertisementCMP.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable success) {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back is consumed by returning true and leads to the order-success state instead of the
        // default back handling.
        goBackToOrderSuccess();
        return true;
    }

    private void initActionbar() {
        UIController.CWActionbarConfigurator conf = getActionbarConfigurator();
        // Clears and applies the configuration first so that no items from an earlier state
        // remain, then installs the up action and a logo-only custom view and applies again.
        conf.clear().apply();

        conf.setHierarchyUpAction((item) -> {
            goBackToOrderSuccess();
        });
        Log.w(getClass(), "Setting ActionBarCustomView from UIS_Advertisement_CMP! (No title)");
        conf.setCustomView(ViewActionbarCMP.createOnlyLeftLogo(mController));
        conf.apply();
    }

    public void goBackToOrderSuccess() {
        // Rebuilds the order-success state, moving backward, with the purchase data received in
        // the constructor.
        ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Backward, getController(),
                "going back to UIS_OrderSuccess", mPurchaseResult, mOrderInformationToProjectIdsMap,
                mSession, mOrderIdStrings);
    }

    /**
     * Pairs a caption string resource with the click action for the Yes button.
     */
    private class ButtonData {
        int captionId;
        View.OnClickListener listener;

        ButtonData(int captionId, View.OnClickListener listener) {
            this.captionId = captionId;
            this.listener = listener;
        }
    }
}
