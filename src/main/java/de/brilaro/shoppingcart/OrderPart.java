package de.brilaro.shoppingcart;

/**
 * One article of an order (content id = article id) with its quantity.
 */
public class OrderPart {
    private final int mId;
    private final String mContentId;
    private final int mQuantity;

    public OrderPart(int id, String contentId, int quantity) {
        mId = id;
        mContentId = contentId;
        mQuantity = quantity;
    }

    public int getId() {
        return mId;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    @Override
    public String toString() {
        return "OrderPart(" + mId + ": " + mContentId + " x" + mQuantity + ")";
    }
}
