package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.DialogLoyalty;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.DialogPayment;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccountChangeBilling;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * The express checkout: the overview (person, addresses, payment, loyalty), the cart with coupon and total, and
 * the buy button. Taps on the overview open the dialogs that change the cart's settings; buy passes the
 * calculated cart on once nothing is left to set.
 */
public class ViewExpressCheckout extends ScrollView {

    public interface BuyListener {
        void onBuyNow(CartOrderpartsCalculations calculatedCart);
    }

    public interface ViewExpressCheckoutListener {
        void onActionBarNeedsReset();

        /** the cart's settings changed: compute the checkout again */
        void onUpdate();

        /** the user left the login */
        void onCancelLogin();

        /** start the checkout screen afresh */
        void reenterExpressCheckout();
    }

    /** what keeps the order from being bought, with the tap that sets it */
    private static final Set<RecommendationType> BLOCKING_PAYMENT = EnumSet.of(RecommendationType.SET_PAYMENT, RecommendationType.SET_CREDIT_CARD,
            RecommendationType.SET_ONLINE_TRANSFER_METHOD);
    private static final Set<RecommendationType> BLOCKING_BILLING = EnumSet.of(RecommendationType.ADD_BILLING_ADDRESS, RecommendationType.SET_BILLING_ADDRESS,
            RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS);
    private static final Set<RecommendationType> BLOCKING_SHIPPING = EnumSet.of(RecommendationType.SET_POINT_OF_SALES_LOCATION, RecommendationType.SET_DELIVERY,
            RecommendationType.SET_DELIVERY_TO_MAIL, RecommendationType.SET_DELIVERY_TO_POS, RecommendationType.SET_SHIPPING_METHOD,
            RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS);

    private final UIController<?> mController;
    private final ExpressCheckout mExpressCheckout;
    private final ViewExpressOverview mOverview;
    private final ViewExpressCheckoutShoppingCart mCart;
    private BuyListener mBuyListener;
    private ViewExpressCheckoutListener mListener;
    private ModelExpressCheckout mModel;
    private MenuItem mScrollDownItem;
    private boolean mDialogOpen;

    public ViewExpressCheckout(UIController<?> controller, ExpressCheckout expressCheckout, boolean reEnterSameScreen) {
        super(controller.getContext());
        mController = controller;
        mExpressCheckout = expressCheckout;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        mOverview = new ViewExpressOverview(controller);
        mCart = new ViewExpressCheckoutShoppingCart(controller, expressCheckout);
        content.addView(mOverview);
        content.addView(mCart);
        addView(content);
        mOverview.setListener(new ViewExpressOverview.OverviewListener() {
            @Override
            public void onClickPerson() {
                showLogin();
            }

            @Override
            public void onClickAddressShipping() {
                chooseShipping();
            }

            @Override
            public void onInvalidPickupLocation() {
                // the pickup method without its pickup point is cleared (as the shopping cart does), else each update reports it again
                CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
                cart.getProperties().setShipmentMethod(null);
                cart.getProperties().setShipmentMethodPickupPointId(null);
                cart.getProperties().setShipmentMethodMobilePhone(null);
                cart.getProperties().setShipmentMethodUserId(null);
                cart.commit();
                update();
            }

            @Override
            public void onClickAddressBilling() {
                chooseAddress(true);
            }

            @Override
            public void onClickPayment() {
                choosePayment();
            }

            @Override
            public void onClickPayback() {
                chooseLoyalty();
            }
        });
    }

    public void setOnBuyNowClickListener(BuyListener listener) {
        mBuyListener = listener;
    }

    public void setListener(ViewExpressCheckoutListener listener) {
        mListener = listener;
    }

    public void setModel(ModelExpressCheckout model) {
        mModel = model;
        mOverview.setModel(model, mController.getCEWE().getModule(CWMResources.class).getFactory(), false);
        mCart.setModel(model.getModelCart(), new ViewTotalNTerms.TermsAndBuyListener() {
            @Override
            public void onBuy() {
                buy();
            }

            @Override
            public void onClickTerms() {
                DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.checkout_terms_note)).show();
            }
        }, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT.CENTER);
    }

    /**
     * The wait overlay may go once a model is shown and no dialog of this view waits for the user.
     */
    public boolean canHideWait() {
        return mModel != null && !mDialogOpen;
    }

    public void enableBtnBuy() {
        if (mModel != null && mModel.getModelCart() != null) {
            mCart.enableBtnBuy();
        }
    }

    public void onPause() {
    }

    public void scrollDown() {
        fullScroll(View.FOCUS_DOWN);
    }

    public void setScrollDownItem(MenuItem item) {
        mScrollDownItem = item;
    }

    private void update() {
        if (mListener != null) {
            mListener.onUpdate();
        }
    }

    /**
     * Buys when the cart holds everything an order needs; else opens what is missing first.
     */
    private void buy() {
        if (mModel == null || mModel.getModelCart() == null) {
            return;
        }
        Set<RecommendationType> open = mModel.getCartState().getRecommendationTypes();
        if (open.contains(RecommendationType.LOGIN_USER)) {
            enableBtnBuy();
            showLogin();
        } else if (!java.util.Collections.disjoint(open, BLOCKING_BILLING) || mModel.getAddressBilling() == null) {
            enableBtnBuy();
            chooseAddress(true);
        } else if (!java.util.Collections.disjoint(open, BLOCKING_SHIPPING)) {
            enableBtnBuy();
            chooseShipping();
        } else if (mModel.getModelCart().getTotal().getValue() != 0 && (!java.util.Collections.disjoint(open, BLOCKING_PAYMENT) || mModel.getPayment() == null)) {
            enableBtnBuy();
            choosePayment();
        } else if (mBuyListener != null) {
            mBuyListener.onBuyNow(mModel.getModelCart().getCalculatedCart());
        }
    }

    private void showLogin() {
        DialogLogin.show(mController, new DialogLogin.ListenerLogin() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onLoggedIn() {
                update();
            }

            @Override
            public void onLoggedOut() {
                if (mListener != null) {
                    mListener.onCancelLogin();
                }
            }

            @Override
            public void onRegisteredAndLoggedIn() {
                update();
            }
        });
    }

    private void choosePayment() {
        if (mModel == null) {
            return;
        }
        Payment preselected = mModel.getPayment() == null ? null : mModel.getPayment().getPayment();
        DialogPayment.show(mController, mModel.getCartState(), preselected, new DialogPayment.ListenerPayment() {
            @Override
            public void onValid() {
                mController.getCEWE().getModule(CWMCart.class).commit();
                update();
            }

            @Override
            public void onCancel(Dialog dialog) {
            }
        }, true, mExpressCheckout, false);
    }

    private void chooseLoyalty() {
        if (mModel == null || mModel.getModelLoyaltyProgram() == null) {
            return;
        }
        DialogLoyalty.showLoyaltySelection(mController, mModel.getModelLoyaltyProgram(), data -> {
            GCD.submit("loyalty", () -> {
                mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().updateUser(data);
                return null;
            }).addCallback(new PostFutureCallback<Object>() {
                @Override
                protected void onCompleted(Object o) {
                    update();
                }
            });
        }, null);
    }

    /**
     * The delivery (when the cart allows more than one), then for store delivery the store finder, for mail the
     * user's addresses.
     */
    private void chooseShipping() {
        if (mModel == null) {
            return;
        }
        final java.util.List<DeliveryType> types = new java.util.ArrayList<>(mModel.getCartState().getAvailableDeliveryTypes());
        if (types.size() < 2) {
            chooseShippingFor(mModel.getCartState().getSettings().getDeliveryType());
            return;
        }
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.GetPadding();
        list.setPadding(padding, padding, padding, padding);
        final Dialog[] dialog = new Dialog[1];
        for (final DeliveryType type : types) {
            Button b = new Button(getContext());
            b.setText(type == DeliveryType.POINT_OF_SALES ? R.string.cart_delivery_store : R.string.cart_delivery_mail);
            b.setOnClickListener(v -> {
                dialog[0].dismiss();
                chooseShippingFor(type);
            });
            list.addView(b);
        }
        mDialogOpen = true;
        dialog[0] = UtilDialog.createFullscreenWrapped(mController, list, getContext().getString(R.string.shipping), 0.8f).create();
        dialog[0].setOnDismissListener((d, definitive) -> mDialogOpen = false);
        dialog[0].show();
    }

    private void chooseShippingFor(DeliveryType type) {
        if (type == DeliveryType.POINT_OF_SALES) {
            LocationFinderFactory.getInstance().showDialogSelectStore(mController, finder -> {
                finder.search(LocationQuery.queryStores(mController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction()));
            }, (store, backButton) -> {
                if (store.isPresent() && !backButton) {
                    CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
                    CEWECartProperties props = cart.getProperties();
                    props.setDeliveryType(DeliveryType.POINT_OF_SALES);
                    props.setPointOfSalesLocationId((long) store.get().getLocId().getValue());
                    cart.commit();
                    update();
                }
            });
        } else {
            if (mModel.getCartState().getSettings().getDeliveryType() != type) {
                CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
                cart.getProperties().setDeliveryType(type);
                cart.commit();
                update();
            }
            chooseAddress(false);
        }
    }

    /**
     * A list of the user's addresses (for shipping also "same as billing"); the one tapped goes into the cart.
     */
    private void chooseAddress(final boolean billing) {
        if (mModel == null) {
            return;
        }
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.GetPadding();
        list.setPadding(padding, padding, padding, padding);
        final Dialog[] dialog = new Dialog[1];
        if (!billing) {
            Button same = new Button(getContext());
            same.setText(R.string.checkout_address_same_as_billing);
            same.setOnClickListener(v -> {
                setAddress(false, null);
                dialog[0].dismiss();
            });
            list.addView(same);
        }
        for (final Address a : mModel.getCartState().getAddresses()) {
            if (billing && a.getAddressType() != AddressEnums.Type.Billing) {
                continue;
            }
            if (!billing && a.getAddressType() != AddressEnums.Type.Shipping) {
                continue;
            }
            Button b = new Button(getContext());
            b.setText(ModelAddress.flat(a));
            b.setOnClickListener(v -> {
                setAddress(billing, a.getId());
                dialog[0].dismiss();
            });
            list.addView(b);
        }
        if (billing) {
            // or a new billing address, entered here
            list.addView(new ViewMyAccountChangeBilling(mController, mController.getCEWE().getModule(CWMXTCIService.class).getXTCI(), null, () -> {
                dialog[0].dismiss();
                update();
            }));
        }
        mDialogOpen = true;
        dialog[0] = UtilDialog.createFullscreenWrapped(mController, list, getContext().getString(R.string.checkout_choose_address), 0.8f).create();
        dialog[0].setOnDismissListener((d, definitive) -> mDialogOpen = false);
        dialog[0].show();
    }

    private void setAddress(boolean billing, Long id) {
        CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
        if (billing) {
            cart.getProperties().setBillingAddress(id);
        } else {
            cart.getProperties().setShippingAddress(id);
        }
        cart.commit();
        LoggerFactory.getLogger(ViewExpressCheckout.class).info("{} address set to {}", billing ? "billing" : "shipping", id);
        update();
    }
}
