package de.brilaro.shoppingcart;

import java.util.List;

/**
 * An order with the articles it consists of.
 */
public class OrderWithParts {
    private final Order mOrder;
    private final List<OrderPart> mParts;

    public OrderWithParts(Order order, List<OrderPart> parts) {
        mOrder = order;
        mParts = parts;
    }

    public Order getOrder() {
        return mOrder;
    }

    public List<OrderPart> getParts() {
        return mParts;
    }
}
