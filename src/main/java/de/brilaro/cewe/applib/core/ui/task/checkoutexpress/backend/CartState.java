package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.shoppingcart.Order;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What {@link CEWECartManager#createState} found for a cart: its orders with their parts, the (corrected)
 * settings, what may be chosen (payments, shipping destinations, delivery types, shipment methods, the user's
 * addresses), and what has to be changed (recommendations) and why (indicators).
 */
public class CartState {
    private final Map<Order, List<OrderPart>> mOrders;
    private final TypedMap mProperties;
    private final Set<Payment> mPayments;
    private final Set<ShippingDestination> mShippingDestinations;
    private final Set<DeliveryType> mDeliveryTypes;
    private final Set<CartIndicator> mCartIndicators;
    private final Set<Recommendation> mRecommendations;
    private final List<Address> mAddresses;
    private final Set<ShipmentMethod> mShipmentMethods;

    public CartState(Map<Order, List<OrderPart>> orders, TypedMap properties, Set<Payment> payments, Set<ShippingDestination> shippingDestinations,
                     Set<DeliveryType> deliveryTypes, Set<CartIndicator> cartIndicators, Set<Recommendation> recommendations, List<Address> addresses,
                     Set<ShipmentMethod> shipmentMethods) {
        mOrders = orders;
        mProperties = properties;
        mPayments = payments;
        mShippingDestinations = shippingDestinations;
        mDeliveryTypes = deliveryTypes;
        mCartIndicators = cartIndicators;
        mRecommendations = recommendations;
        mAddresses = addresses;
        mShipmentMethods = shipmentMethods;
    }

    public Map<Order, List<OrderPart>> getOrders() {
        return mOrders;
    }

    public CEWECartProperties getSettings() {
        return new CEWECartProperties(mProperties);
    }

    public Set<Payment> getAvailablePayments() {
        return mPayments;
    }

    public Set<ShippingDestination> getShippingDestinations() {
        return mShippingDestinations;
    }

    public Set<DeliveryType> getAvailableDeliveryTypes() {
        return mDeliveryTypes;
    }

    public Set<CartIndicator> getCartIndicators() {
        return mCartIndicators;
    }

    public Set<Recommendation> getRecommendations() {
        return mRecommendations;
    }

    public Set<RecommendationType> getRecommendationTypes() {
        Set<RecommendationType> types = EnumSet.noneOf(RecommendationType.class);
        for (Recommendation r : mRecommendations) {
            types.add(r.getRecommendationType());
        }
        return types;
    }

    public List<Address> getAddresses() {
        return Collections.unmodifiableList(mAddresses);
    }

    public Set<ShipmentMethod> getAvailableShipmentMethods() {
        return mShipmentMethods;
    }
}
