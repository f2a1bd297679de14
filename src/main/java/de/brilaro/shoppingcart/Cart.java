package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The orders of a cart and the cart's properties (address, delivery, payment ...).
 */
public class Cart {
    private final List<Order> mOrders = new ArrayList<>();
    private TypedMap mProperties;

    public Cart() {
        mProperties = TypedMap.copy(TypedMap.loadOrCreate(new File("")));
    }

    /**
     * A copy with its own order list and properties.
     */
    public Cart(Cart other) {
        for (Order o : other.mOrders) {
            mOrders.add(new Order(o));
        }
        mProperties = TypedMap.copy(other.mProperties);
    }

    /**
     * The live list of orders.
     */
    public List<Order> getOrders() {
        return mOrders;
    }

    public TypedMap getProperties() {
        return mProperties;
    }

    public void setProperties(TypedMap properties) {
        mProperties = properties;
    }

    @Override
    public String toString() {
        return "Cart(" + mOrders + ")";
    }
}
