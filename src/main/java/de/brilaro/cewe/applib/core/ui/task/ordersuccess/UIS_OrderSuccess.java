/*
 * Shows the confirmation screen after a purchase and decides where its single action button leads.
 * The constructor records analytics, adds the success view, and builds the bottom bar disabled. It
 * then posts a runnable that sets the title and description, and does the one-time work unless the
 * screen is re-entered backward. A background check against the trading-partner list then sets
 * mIsAdvertisingCMP, picks the button icon and enables the button. nextView reads that flag when
 * the button is pressed to choose the next screen.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * The type parameter only constrains the controller accepted by the constructors.
 */
public class UIS_OrderSuccess<UICtrl extends UIController<?>>
        extends AbsUIS_OrderSuccess {
    /**
     * Global switch read on every isAdvertisingCmp call; while it is false no order-success screen
     * offers the CMP advertisement.
     */
    public static boolean ACTIVATE_CMP_ADVERTISEMENT = true;

    /**
     * Written only by the main-thread callback of the background check and read by nextView; it
     * stays false if the check fails or has not finished.
     */
    private boolean mIsAdvertisingCMP = false;

    private ViewOrderSuccess mViewOrderSuccess;
    private ViewBottomActionBar mViewBottomActionBar;

    /**
     * Entry for a forward switch; delegates with isGoingBackward false, so tracking, writing order
     * information and ending the session all run.
     */
    public UIS_OrderSuccess(UICtrl controller, String entrance,
                            final XTCIFulfillmentProcessor.PurchaseResult purchaseResult, final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session, final String orderIdStrings) throws SwitchingException {
        this(controller, entrance, purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings, false);
    }

    public UIS_OrderSuccess(UICtrl controller, String entrance,
                            final XTCIFulfillmentProcessor.PurchaseResult purchaseResult, final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session, final String orderIdStrings, final boolean isGoingBackward) throws SwitchingException {
        super(controller, entrance);

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        mViewOrderSuccess = new ViewOrderSuccess(controller);
        addView(mViewOrderSuccess);

        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventXTCIOrderSuccess(purchaseResult);

        // The bar used inside this runnable is created only after post returns, so the code relies
        // on the runnable running after the constructor has finished.
        mController.post(new Runnable() {
            @Override
            public void run() {
                // content ids of all orders in the cart, used for usage tracking
                List<String> contentIds = new ArrayList<>();
                for (final Order o : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders()) {
                    contentIds.add(o.getContentId());
                }

                final String title;
                final String description;

                // Skipped on backward re-entry so that returning to this screen does not track
                // usage or write order information to the projects a second time.
                if (!isGoingBackward) {
                    trackH264Usage(contentIds);
                    writeOrderInformationToProjects(orderInformationToProjectIdsMap);
                }

                // A late payment shows the order-intake wording instead of the confirmation
                // wording; both texts use the same arguments.
                if (!purchaseResult.isLatePayment()) {
                    title = getContext().getResources().getString(R.string.sc_completed_order_confirmation);
                    // The purchase count both selects the plural form and fills the first
                    // placeholder, and orderIdStrings fills the second; with 2 purchases the
                    // plural form for 2 is used and "2" is inserted.
                    description = getContext().getResources().getQuantityString(R.plurals.sc_completed_order_information_x, purchaseResult.getPurchases().size(), purchaseResult.getPurchases().size(), orderIdStrings);
                } else {
                    title = getContext().getResources().getString(R.string.sc_completed_order_intake);
                    description = getContext().getResources().getQuantityString(R.plurals.sc_intake_order_information_x, purchaseResult.getPurchases().size(), purchaseResult.getPurchases().size(), orderIdStrings);;
                }
                initActionbar(title);
                mViewOrderSuccess.setDescription(description);
                // The key account id and the partner lookup are both read inside the background
                // lambda, so neither runs on the main thread; only the result handling goes back
                // to main.
                Task.create(Exec.inBackground(), () -> Result.ok(isAdvertisingCmp(getCEWE().getModule(CWMXTCIService.class).getXTCI().getClientData().getKeyaccountId(), getController()))).whenDone(Exec.inMain(), result -> {
                    // A failed result leaves the next-arrow icon set during construction, and
                    // mIsAdvertisingCMP stays false.
                    if (result.isOk()) {
                        if (result.get()) {
                            mIsAdvertisingCMP = true;
                            mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
                        } else {
                            // Not advertising means the button leads home, so it shows an accept
                            // icon instead of the next arrow.
                            mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.icon_accept, R.color.text_on_cd_main);
                        }

                    }
                    // Enabled on success, on a false result and on failure alike, so the button is
                    // never left disabled once the check completes.
                    mViewBottomActionBar.setActionButtonEnabled(true);
                    return Result.noValue();
                });

                // end the session if a my-account link is available
                if (!isGoingBackward) {
                    // Runs on a forked task; the session is ended only when a my-account link
                    // exists, and disconnect errors are logged at debug level and otherwise
                    // ignored.
                    Forked.fork(() -> {
                        if (AbsUIS.getMyAccountLink(getCEWE().getModule(CWMXTCIService.class).getXTCI()) != null) {
                            try {
                                getCEWE().getModule(CWMXTCIService.class).getXTCI().disconnect(null, SessionEndMode.NORMAL, null);
                            } catch (XTCIServiceException | XTCIException e) {
                                Log.d(getClass(), "Could not end session properly!");
                            }
                        }
                    });

                }

            }
        });

        // Built after the runnable is posted but before the constructor returns, so the runnable
        // can use it.
        mViewBottomActionBar = new ViewBottomActionBar(mController);
        mViewBottomActionBar.setColorActionButton(R.color.cd_main, R.color.floating_button_disabled_color);
        mViewBottomActionBar.setColorBarBackground(R.color.transparent);
        mViewBottomActionBar.setText("");
        mViewBottomActionBar.setTextColor(Color.BLACK);
        // The click hands the constructor arguments to nextView, which forwards them to whichever
        // advertisement screen follows.
        mViewBottomActionBar.setOnClickActionButton((view) -> nextView(purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings));
        mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
        // Disabled until the advertisement check completes, so nextView cannot run with an
        // undecided mIsAdvertisingCMP.
        mViewBottomActionBar.setActionButtonEnabled(false);

        addView(mViewBottomActionBar);
        mViewBottomActionBar.show();
    }

    private void initActionbar(String title) {
        UIController.CWActionbarConfigurator cfg = getActionbarConfigurator();
        // the actionbar could have been set up before, so clear it first

        cfg.clear().apply();
        Log.w(getClass(), "Setting ActionBarCustomView from UIS_OrderSuccess! Title: " + title);

        cfg.setTitle(title);
        cfg.setRespectInLayout(true);
        cfg.apply();
    }

    /**
     * Returns false when the global switch is off, when the customization module reports isCustDm,
     * or when no partner list is available; otherwise it checks list membership.
     */
    public boolean isAdvertisingCmp(int keyAccountId, UIController controller) {
        if (!ACTIVATE_CMP_ADVERTISEMENT) {
            return false;
        }
        // This check goes through getController(), while the partner lookup below uses the
        // controller argument.
        if (getController().getCEWE().getModule(CWMCustomization.class).isCustDm()) {
            return false;
        }

        ArrayList<Integer> tradingPartners = SourceCWCloud.getTradingPartnersList(controller);

        if (tradingPartners == null) {
            return false;
        }

        // The int is boxed for contains; for example id 5 against the list [3, 5] gives true, and
        // against [3, 4] gives false.
        return tradingPartners.contains(keyAccountId);
    }

    private void nextView(final XTCIFulfillmentProcessor.PurchaseResult purchaseResult, final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session, final String orderIdStrings) {
        // The unconfirmed-orders token is cleared before any switch, whichever screen comes next.
        UnconfirmedOrdersToken.removeUnconfirmed();

        // Order of precedence: the resource flag for the other-apps screen wins over the CMP flag,
        // and the start screen is the fallback.
        if (getContext().getResources().getBoolean(R.bool.uis_ordersuccess_show_photoworld_advertisement)) {
            setGoingForward(() -> new UIS_OtherAppsAdvertisement<>(getController(), "going to advertisement", purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings));
        } else if (!mIsAdvertisingCMP) {
            // Goes to the start screen with a backward direction rather than pushing a new screen
            // forward.
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
        } else {
            setGoingForward(() -> new UIS_Advertisement_CMP<>(getController(), "going to cmp advertisement", purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings));
        }
    }

    @Override
    protected boolean releasePriorStateChange(Runnable posRunnable) {
        return false;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mViewOrderSuccess.layout(left, top, right, bottom);
        // place the action bar at the bottom
        if (mViewBottomActionBar != null) {
            // Pins the bar to the bottom edge: with bottom 1920 and a measured height 200 it spans
            // 1720 to 1920, starting at left with its own measured width.
            int newTop = bottom - mViewBottomActionBar.getMeasuredHeight();
            int newBottom = newTop + mViewBottomActionBar.getMeasuredHeight();
            mViewBottomActionBar.layout(left, newTop, left + mViewBottomActionBar.getMeasuredWidth(), newBottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewOrderSuccess.measure(widthMeasureSpec, heightMeasureSpec);
        if (mViewBottomActionBar != null) {
            int x = View.MeasureSpec.getSize(widthMeasureSpec);
            int y = View.MeasureSpec.getSize(heightMeasureSpec);
            // AT_MOST lets the bar size itself up to the parent's size instead of being forced to
            // it; an exact width of 1080 becomes at most 1080.
            int x_m = View.MeasureSpec.makeMeasureSpec(x, View.MeasureSpec.AT_MOST);
            int y_m = View.MeasureSpec.makeMeasureSpec(y, View.MeasureSpec.AT_MOST);

            mViewBottomActionBar.measure(x_m, y_m);
        }
    }


    @Override
    public boolean dispatchBackButtonClick() {
        // back navigation is blocked on this screen
        return true;
    }

}
