package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;

import java.util.List;

/**
 * A cart resolved into the articles of each order.
 */
public class CartOrderparts {
    private final List<OrderWithParts> mOrders;
    private final TypedMap mProperties;
    private final Cart mOriginalCart;

    public CartOrderparts(List<OrderWithParts> orders, TypedMap properties, Cart originalCart) {
        mOrders = orders;
        mProperties = properties;
        mOriginalCart = originalCart;
    }

    public List<OrderWithParts> getOrders() {
        return mOrders;
    }

    public TypedMap getProperties() {
        return mProperties;
    }

    public Cart getOriginalCart() {
        return mOriginalCart;
    }
}
