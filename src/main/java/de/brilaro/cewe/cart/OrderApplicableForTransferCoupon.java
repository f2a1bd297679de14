package de.brilaro.cewe.cart;

/**
 * An order that may take a transfer coupon: the hash identifying its declaration and the price
 * that is transferred.
 */
public class OrderApplicableForTransferCoupon {
    private final int mOrderHash;
    private final int mTransferPrice;

    public OrderApplicableForTransferCoupon(int orderHash, int transferPrice) {
        mOrderHash = orderHash;
        mTransferPrice = transferPrice;
    }

    public int getOrderHash() {
        return mOrderHash;
    }

    public int getTransferPrice() {
        return mTransferPrice;
    }
}
