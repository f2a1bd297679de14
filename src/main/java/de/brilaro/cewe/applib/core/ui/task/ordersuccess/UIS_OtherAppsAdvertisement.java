/*
 * Shows an advertisement screen for other apps after an order, with a link text built from a
 * deep-link URL. The constructor stores the purchase data so the screen can rebuild the
 * order-success screen later. It then posts a runnable that fills the view, shows the bottom bar
 * and ends the session. The back key and the action bar's up action both return to the
 * order-success screen with a backward switch. The bottom button goes to the start screen instead.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.graphics.Color;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ServiceAdjustLink;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewSingleBigButtonBottomBar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UIS_OtherAppsAdvertisement<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends AbsUIS<UICtrl, Act> {

    /**
     * These four fields keep the constructor arguments solely so goBackToOrderSuccess can recreate
     * the order-success screen with the same purchase data.
     */
    private final XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;
    private final Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
    private final String mSession;
    private final String mOrderIdStrings;

    private ViewOtherAppsAdvertisement mViewOrderSuccess;
    private ViewSingleBigButtonBottomBar mViewBottomActionBar;

    public UIS_OtherAppsAdvertisement(UICtrl controller, String entrance,
                                      final XTCIFulfillmentProcessor.PurchaseResult purchaseResult, final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session, final String orderIdStrings) throws SwitchingException {
        super(controller, entrance);

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        mPurchaseResult = purchaseResult;
        mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
        mSession = session;
        mOrderIdStrings = orderIdStrings;

        // Assumes the controller's context is a WDYActivity; the cast throws ClassCastException
        // otherwise.
        int backgroundColor = ((WDYActivity) controller.getContext()).getResources().getColor(R.color.light_background);
        setBackgroundColor(backgroundColor, false);

        mViewOrderSuccess = new ViewOtherAppsAdvertisement(controller);
        addView(mViewOrderSuccess);

        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventXTCIOrderSuccess(mPurchaseResult);

        // The bottom bar is created after this call, so the runnable relies on running after the
        // constructor has finished when it calls show on the bar.
        mController.post(new Runnable() {
            @Override
            public void run() {
                List<String> contentIds = new ArrayList<>();
                for (final Order o : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders()) {
                    contentIds.add(o.getContentId());
                }

                final String title=getContext().getResources().getString(R.string.pure_photoworld_advertisement_header);
                final String creativePrefix = getContext().getResources().getString(R.string.campaign_adjust_creative_prefix);
                // Built from the short URL scheme, the virtual host, the creative prefix and a
                // tracker id; the %d conversion requires getBaseTackerId to return an integral
                // value, or format throws.
                final String targetUrl =   String.format("%s://%s/?creativePart=%s&trackerId=%d",
                        getContext().getResources().getString(R.string.app_url_short_scheme),
                        ServiceAdjustLink.VHOST_NAME,
                        creativePrefix,
                        AnalyticsAdjust.getBaseTackerId((AbsApplicationCewe) getContext().getApplicationContext()));
                // The finished URL is inserted into the localized link text as its format
                // argument.
                final String thePUREInfo = getContext().getResources().getString(R.string.pure_photoworld_advertisement_link_text, targetUrl);

                initActionbar(title);

                mViewOrderSuccess.setLinkText(thePUREInfo);
                mViewOrderSuccess.setHeaderImageForeground(R.drawable.uis_other_apps_advertisement_header_foreground);
                // reduce image size a little bit
                int headerViewSmallerPadding = mViewOrderSuccess.getHeaderViewHeight() / 8;
                mViewOrderSuccess.setHeaderViewImageForegroundPadding(headerViewSmallerPadding, headerViewSmallerPadding, headerViewSmallerPadding, headerViewSmallerPadding);

                // The bar stays hidden until the content is filled in, because show is only called
                // here.
                mViewBottomActionBar.show();

                // The session is ended each time this runnable runs, on the thread that runs it
                // and with no check for an account link; failures are logged at debug level and
                // ignored.
                try {
                    getCEWE().getModule(CWMXTCIService.class).getXTCI().disconnect(null, SessionEndMode.NORMAL, null);
                } catch (XTCIServiceException | XTCIException e) {
                    Log.d(getClass(), "Could not end session properly!");
                }



            }
        });

        // In landscape the bar is created with a second argument of a quarter of the controller's
        // width; portrait uses the one-argument constructor.
        if (!isLandscape()) {
            mViewBottomActionBar = new ViewSingleBigButtonBottomBar(mController);
        } else {
            mViewBottomActionBar = new ViewSingleBigButtonBottomBar(mController, mController.getWidth() / 4);

        }

        mViewBottomActionBar.setText(getRString(R.string.pure_back_to_start));
        mViewBottomActionBar.setBarBackgroundColor(Color.TRANSPARENT);

        // The button leads to the start screen, not back to order success.
        mViewBottomActionBar.setOnClickActionButton((view) -> nextView());

        addView(mViewBottomActionBar);

    }

    private void initActionbar(String title) {
        UIController.CWActionbarConfigurator cfg = getActionbarConfigurator();
        // the actionbar could have been set up before, so clear it first
        cfg.clear().apply();

        // The up action leads back to order success, the same as the back key.
        cfg.setHierarchyUpAction(item -> goBackToOrderSuccess());
        Log.w(getClass(), "Setting ActionBarCustomView from UIS_OtherAppsAdvertisement! Title: " + title);

        cfg.setTitle(title);
        cfg.apply();
    }

    public void goBackToOrderSuccess() {
        // Switches backward with the stored purchase data, so the order-success constructor sees
        // isGoingBackward true and skips its one-time work.
        ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Backward, getController(), "going back to UIS_OrderSuccess", mPurchaseResult, mOrderInformationToProjectIdsMap, mSession, mOrderIdStrings);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToOrderSuccess();
        // Returning true after starting the switch means the back press needs no further handling
        // here.
        return true;
    }
    
    @Override
    protected boolean releasePriorStateChange(Runnable posRunnable) {
        return false;
    }

    private void nextView() {
        // Backward direction to the start screen, the same target the order-success screen uses
        // when no advertisement applies.
        ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mViewOrderSuccess.layout(left, top, right, bottom);

        if (mViewBottomActionBar != null) {
            // Pins the bar to the bottom edge: newBottom equals bottom, and the bar is
            // measured-height tall and measured-width wide from left.
            int newTop = bottom - mViewBottomActionBar.getMeasuredHeight();
            int newBottom = newTop + mViewBottomActionBar.getMeasuredHeight();
            mViewBottomActionBar.layout(left, newTop, left + mViewBottomActionBar.getMeasuredWidth(), newBottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewOrderSuccess.measure(widthMeasureSpec, heightMeasureSpec);

        if (mViewBottomActionBar != null) {
            // The bar gets the parent's specs unchanged, unlike the order-success screen, which
            // relaxes them to AT_MOST.
            mViewBottomActionBar.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
