package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * A recommendation about one order of the cart (e.g. remove it).
 */
public class OrderRecommendation extends Recommendation {
    private final long mOrderId;

    public OrderRecommendation(RecommendationType type, long orderId) {
        super(type);
        mOrderId = orderId;
    }

    public long getOrderId() {
        return mOrderId;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((OrderRecommendation) o).mOrderId == mOrderId;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(mOrderId);
    }
}
