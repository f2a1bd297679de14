package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.os.Looper;

import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderCalculationRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Builds the cart model of the cart screens and changes the app's cart for them.
 */
public final class ModelHelper {

    private ModelHelper() {
    }

    /**
     * Computes the state of the given cart (a copy the caller owns) and writes the corrections of the state into
     * it. Blocks on the ordering service: not on the ui thread.
     */
    public static ModelShoppingCart createModel(Cart cart, UIController<?> controller, CEWECartManager cartManager, CWWorkspace workspace)
            throws ExecutionException, InterruptedException, EntityNotFoundException {
        CartState state = cartManager.createState(cart, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI()).get();
        cartManager.updateCart(state, cart);
        return new ModelShoppingCart(state, cart);
    }

    /**
     * Removes the order (found by its id) from the app's cart and saves the cart.
     *
     * @return the given order when the cart held it, else null
     */
    public static Order removeOrder(Order order, UIController<?> controller) {
        if (order == null) {
            return null;
        }
        CWMCart cwmCart = controller.getCEWE().getModule(CWMCart.class);
        Cart cart = cwmCart.getCartmanager().getCart();
        boolean removed = false;
        synchronized (cwmCart.getCartmanager()) {
            for (Iterator<Order> it = cart.getOrders().iterator(); it.hasNext(); ) {
                if (it.next().getId() == order.getId()) {
                    it.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            cwmCart.commit();
            return order;
        }
        return null;
    }

    /**
     * Takes over into the app's cart what the state computation corrected in the model's cart (a dropped coupon,
     * a default delivery type ...) and applies the recommendations that need no choice of the user (remove a
     * setting that no longer fits, mark the orders of a transfer coupon).
     *
     * @return true when the app's cart changed, so the model is to be built again
     */
    public static boolean correctModelWithRecommendations(ModelShoppingCart model, UIController<?> controller) {
        CWMCart cwmCart = controller.getCEWE().getModule(CWMCart.class);
        TypedMap target = cwmCart.getCartmanager().getCart().getProperties();
        CEWECartProperties corrected = new CEWECartProperties(TypedMap.copy(model.getCalcCart().getProperties()));
        for (Recommendation r : model.getCartState().getRecommendations()) {
            switch (r.getRecommendationType()) {
                case REMOVE_SHIPPING_METHOD:
                    corrected.setShipmentMethod(null);
                    corrected.setShipmentMethodPickupPointId(null);
                    corrected.setShipmentMethodMobilePhone(null);
                    corrected.setShipmentMethodUserId(null);
                    break;
                case REMOVE_POINT_OF_SALES_LOCATION:
                    corrected.setPointOfSalesLocationId(null);
                    break;
                case REMOVE_SHIPPING_ADDRESS:
                    corrected.setShippingAddress(null);
                    break;
                case REMOVE_CREDIT_CARD:
                    corrected.setCreditCardType(null);
                    break;
                case REMOVE_ONLINE_TRANSFER_METHOD:
                    corrected.setOnlineTransferMethod(null);
                    break;
                case SET_TRANSFER_COUPON:
                    if (r instanceof OrderCalculationRecommendation) {
                        corrected.setOrdersApplicableForTransferCoupon(((OrderCalculationRecommendation) r).getOrdersApplicableForTransferCoupon());
                    }
                    break;
                case REMOVE_TRANSFER_COUPON:
                    corrected.setOrdersApplicableForTransferCoupon(null);
                    break;
                default:
                    break;
            }
        }
        boolean changed = false;
        synchronized (cwmCart.getCartmanager()) {
            TypedMap source = corrected.getProperties();
            Set<String> keys = source.keys();
            keys.addAll(target.keys());
            for (String key : keys) {
                if (!Objects.equals(source.get(key), target.get(key))) {
                    target.put(key, source.get(key));
                    changed = true;
                }
            }
        }
        if (changed) {
            cwmCart.commit();
        }
        return changed;
    }

    /**
     * Throws unless called on the ui thread.
     */
    public static void checkThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("must get called from the ui-thread");
        }
    }
}
