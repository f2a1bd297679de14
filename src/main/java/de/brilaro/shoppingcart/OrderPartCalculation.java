package de.brilaro.shoppingcart;

/**
 * An order part with its calculated cost; a part with sub parts (e.g. add-ons) says so.
 */
public class OrderPartCalculation {
    private final OrderPart mPart;
    private final Cost mCost;
    private final boolean mHasSubParts;

    public OrderPartCalculation(OrderPart part, Cost cost) {
        this(part, cost, false);
    }

    public OrderPartCalculation(OrderPart part, Cost cost, boolean hasSubParts) {
        mPart = part;
        mCost = cost;
        mHasSubParts = hasSubParts;
    }

    public OrderPart getPart() {
        return mPart;
    }

    public String getContentId() {
        return mPart.getContentId();
    }

    public int getQuantity() {
        return mPart.getQuantity();
    }

    public Cost getCost() {
        return mCost;
    }

    public boolean hasSubParts() {
        return mHasSubParts;
    }
}
