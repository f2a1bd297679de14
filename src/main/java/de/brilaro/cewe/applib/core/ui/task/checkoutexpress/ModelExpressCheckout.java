package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.AdapterPayment;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;

/**
 * The checkout as its screen shows it: who is logged in, the addresses, the store or pickup point, the payment,
 * the loyalty programme, the calculated cart and the cart's state.
 */
public class ModelExpressCheckout {

    /**
     * The logged-in user.
     */
    public static class ModelLogin {
        private final String mLoginName;
        private final String mPartnerName;

        public ModelLogin(String loginName, String partnerName) {
            mLoginName = loginName;
            mPartnerName = partnerName;
        }

        public String getLoginName() {
            return mLoginName;
        }

        /** the key account's partner name, null when none */
        public String getPartnerName() {
            return mPartnerName;
        }
    }

    /**
     * A place the order goes to (a store, a pickup point).
     */
    public static class ModelLocation {
        private final String mFlatAddress;

        public ModelLocation(String flatAddress) {
            mFlatAddress = flatAddress;
        }

        /** the place's name and address in lines, null while unknown */
        public String getFlatAddress() {
            return mFlatAddress;
        }
    }

    private final CartState mCartState;
    private final ModelCart mModelCart;
    private final ModelLogin mLogin;
    private final ModelAddress mAddressBilling;
    private final ModelAddress mAddressShipping;
    private final ModelLocation mStoreLocation;
    private final ModelLocation mPickupPoint;
    private final AdapterPayment.ModelPayment mPayment;
    private final ModelLoyaltyProgram mModelLoyaltyProgram;

    public ModelExpressCheckout(CartState cartState, ModelCart modelCart, ModelLogin login, ModelAddress addressBilling, ModelAddress addressShipping,
                                ModelLocation storeLocation, ModelLocation pickupPoint, AdapterPayment.ModelPayment payment, ModelLoyaltyProgram loyaltyProgram) {
        mCartState = cartState;
        mModelCart = modelCart;
        mLogin = login;
        mAddressBilling = addressBilling;
        mAddressShipping = addressShipping;
        mStoreLocation = storeLocation;
        mPickupPoint = pickupPoint;
        mPayment = payment;
        mModelLoyaltyProgram = loyaltyProgram;
    }

    public CartState getCartState() {
        return mCartState;
    }

    public ModelCart getModelCart() {
        return mModelCart;
    }

    public ModelLogin getLogin() {
        return mLogin;
    }

    public ModelAddress getAddressBilling() {
        return mAddressBilling;
    }

    /** null when the order goes to the billing address */
    public ModelAddress getAddressShipping() {
        return mAddressShipping;
    }

    public ModelLocation getStoreLocation() {
        return mStoreLocation;
    }

    public ModelLocation getmModelPickupPoint() {
        return mPickupPoint;
    }

    /** null while no payment is chosen */
    public AdapterPayment.ModelPayment getPayment() {
        return mPayment;
    }

    public ModelLoyaltyProgram getModelLoyaltyProgram() {
        return mModelLoyaltyProgram;
    }
}
