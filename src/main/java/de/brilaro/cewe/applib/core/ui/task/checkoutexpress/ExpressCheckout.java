package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.AdapterPayment;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.AbsViewShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;

/**
 * The model and controller of the express checkout: on each update it checks the login, computes the cart's
 * state, takes over what the state corrects (and the user's billing address while the cart has none), calculates
 * the cart and hands the resulting {@link ModelExpressCheckout} to its listener. Computations run one after the
 * other in the background; the listener hears of them on the ui thread.
 */
public class ExpressCheckout {

    private final UIController<?> mController;
    private final CWModuleManager mCEWE;
    private final CEWECartManager mCartManager;
    private final CWWorkspace mWorkspace;
    private final CWResources mResources;
    private ExpressCheckoutListener mListener;
    private volatile boolean mDestroyed;

    public ExpressCheckout(UIController<?> controller, CWModuleManager cewe) {
        mController = controller;
        mCEWE = cewe;
        mWorkspace = cewe.getModule(AbsCWMWorkspace.class).getWorkspace();
        mResources = cewe.getModule(CWMResources.class).getFactory();
        mCartManager = new CEWECartManager(mWorkspace, mResources);
    }

    public void setExpressCheckoutListener(ExpressCheckoutListener listener) {
        mListener = listener;
    }

    /**
     * Computes the checkout anew in the background.
     */
    public void update() {
        if (mDestroyed) {
            return;
        }
        tell(l -> l.onStartBackgroundTask());
        final Cart copy = new Cart(mCEWE.getModule(CWMCart.class).getCartmanager().getCart());
        GCD.submit("expresscheckout", () -> compute(copy)).addCallback(new de.brilaro.core.concurrent.FutureCallback<ModelExpressCheckout>() {
            @Override
            public void onSuccess(ModelExpressCheckout model) {
                if (model == null) {
                    tell(l -> {
                        l.onStopBackgroundTask();
                        l.onNeedLogin();
                    });
                } else {
                    tell(l -> {
                        l.onCheckoutChanged(model);
                        l.onStopBackgroundTask();
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LoggerFactory.getLogger(ExpressCheckout.class).warn("checkout update failed", t);
                tell(l -> {
                    l.onFailed(t);
                    l.onStopBackgroundTask();
                });
            }
        });
    }

    /**
     * @return null when the user is not logged in
     */
    private ModelExpressCheckout compute(Cart cart) throws Exception {
        XTCIService xtci = mCEWE.getModule(CWMXTCIService.class).getXTCI();
        if (!xtci.isLoggedIn()) {
            return null;
        }
        UserResponse user = xtci.getUser();
        UserResponseContent content = user.getContent();
        CWMCart cwmCart = mCEWE.getModule(CWMCart.class);

        // The billing address of the account is taken while the cart names none (or one that is gone).
        Address billing = content.getAddresses() == null ? null : content.getAddresses().getByType(AddressEnums.Type.Billing.getId());
        CEWECartProperties props = new CEWECartProperties(cart.getProperties());
        if (billing != null && (props.getBillingAddress() == null || props.getBillingAddress() != billing.getId())) {
            props.setBillingAddress(billing.getId());
            cwmCart.getProperties().setBillingAddress(billing.getId());
            cwmCart.commit();
        }

        ModelShoppingCart modelShoppingCart = ModelHelper.createModel(cart, mController, mCartManager, mWorkspace);
        if (ModelHelper.correctModelWithRecommendations(modelShoppingCart, mController)) {
            Cart again = new Cart(cwmCart.getCartmanager().getCart());
            modelShoppingCart = ModelHelper.createModel(again, mController, mCartManager, mWorkspace);
        }
        CartState state = modelShoppingCart.getCartState();
        Cart calcCart = modelShoppingCart.getCalcCart();
        CEWECartProperties settings = state.getSettings();

        ModelCart modelCart = null;
        if (!state.getRecommendationTypes().contains(RecommendationType.REMOVE_ARTICLE)) {
            CartOrderpartsCalculations calc = mCartManager.calculate(calcCart, xtci).get();
            modelCart = AbsViewShoppingCart.createModel(mController.getContext(), mResources, mWorkspace, calc, user, true);
            modelCart.setDeliveryType(settings.getDeliveryType());
        }

        String partnerName = null;
        try {
            partnerName = mResources.getServiceProvider().getKeyaccountName();
        } catch (Exception e) {
            LoggerFactory.getLogger(ExpressCheckout.class).debug("no key account name", e);
        }
        ModelExpressCheckout.ModelLogin login = new ModelExpressCheckout.ModelLogin(xtci.getLoginName(), partnerName);

        ModelAddress addressBilling = null;
        ModelAddress addressShipping = null;
        if (content.getAddresses() != null) {
            if (settings.getBillingAddress() != null && content.getAddresses().getById(settings.getBillingAddress()) != null) {
                addressBilling = new ModelAddress(content.getAddresses().getById(settings.getBillingAddress()));
            }
            if (settings.getShippingAddress() != null && content.getAddresses().getById(settings.getShippingAddress()) != null) {
                addressShipping = new ModelAddress(content.getAddresses().getById(settings.getShippingAddress()));
            }
        }

        ModelExpressCheckout.ModelLocation store = new ModelExpressCheckout.ModelLocation(null);
        if (settings.getDeliveryType() == DeliveryType.POINT_OF_SALES && settings.getPointOfSalesLocationId() != null) {
            try {
                store = new ModelExpressCheckout.ModelLocation(flat(xtci.getStore(settings.getPointOfSalesLocationId())));
            } catch (Exception e) {
                LoggerFactory.getLogger(ExpressCheckout.class).warn("store {} unknown", settings.getPointOfSalesLocationId(), e);
            }
        }
        ModelExpressCheckout.ModelLocation pickupPoint = new ModelExpressCheckout.ModelLocation(null);
        if (settings.getShipmentMethod() != null && settings.getShipmentMethodPickupPointId() != null) {
            try {
                pickupPoint = new ModelExpressCheckout.ModelLocation(flat(xtci.getPickupPoint(settings.getShipmentMethodPickupPointId(), settings.getShipmentMethod().getId())));
            } catch (Exception e) {
                LoggerFactory.getLogger(ExpressCheckout.class).warn("pickup point {} unknown", settings.getShipmentMethodPickupPointId(), e);
            }
        }

        AdapterPayment.ModelPayment payment = null;
        if (settings.getPaymentMethod() != null) {
            Payment p = new Payment(settings.getPaymentMethod(), settings.getCreditCardType(), settings.getOnlineTransferMethod());
            payment = new AdapterPayment.ModelPayment(p, state.getAvailablePayments().contains(p), AdapterPayment.getPaymentName(mController.getContext(), p), null, null);
        }

        // the ordering service names no loyalty programmes, so none is offered
        ModelLoyaltyProgram loyalty = new ModelLoyaltyProgram(new ArrayList<LoyaltyPartner>(), content.getLoyaltyPartnerData());

        return new ModelExpressCheckout(state, modelCart, login, addressBilling, addressShipping, store, pickupPoint, payment, loyalty);
    }

    private static String flat(StoreLocation s) {
        if (s == null) {
            return null;
        }
        ViewAddress.ViewAddressModel m = new ViewAddress.ViewAddressModel(s);
        return m.getTitle().isEmpty() ? m.getAddress() : m.getTitle() + "\n" + m.getAddress();
    }

    /**
     * The size of what the cart's orders will upload.
     */
    public ListenableFuture<CEWECartManager.FileSizeUploadInfo> getMegaBytesToUpload(final Cart cart) {
        return GCD.submit("upload size", () -> mCartManager.getMegaBytesToUpload(cart));
    }

    /**
     * The checkout cannot go on (e.g. the payments could not be loaded and the user gave up).
     */
    public void onCritFail(Throwable t) {
        tell(l -> l.onCriticalFail(t));
    }

    public CEWECartManager getCartManager() {
        return mCartManager;
    }

    /**
     * Ends the checkout: later results are dropped.
     */
    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }

    private interface Call {
        void on(ExpressCheckoutListener l);
    }

    private void tell(Call call) {
        main.run(() -> {
            ExpressCheckoutListener l = mListener;
            if (!mDestroyed && l != null) {
                call.on(l);
            }
        });
    }
}
