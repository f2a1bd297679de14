package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.OrderApplicableForTransferCoupon;

import java.util.List;

/**
 * A recommendation that carries the orders a transfer coupon applies to.
 */
public class OrderCalculationRecommendation extends Recommendation {
    private final List<OrderApplicableForTransferCoupon> mOrders;

    public OrderCalculationRecommendation(RecommendationType type, List<OrderApplicableForTransferCoupon> orders) {
        super(type);
        mOrders = orders;
    }

    public List<OrderApplicableForTransferCoupon> getOrdersApplicableForTransferCoupon() {
        return mOrders;
    }
}
