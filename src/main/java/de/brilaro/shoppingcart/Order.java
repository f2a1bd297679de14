package de.brilaro.shoppingcart;

import java.io.Serializable;

/**
 * One position of a cart: a project (its content id) ordered count times.
 */
public class Order implements Serializable {
    private final String mContentId;
    private int mCount;

    public Order(String contentId, int count) {
        mContentId = contentId;
        mCount = count;
    }

    public Order(Order other) {
        this(other.mContentId, other.mCount);
    }

    public String getContentId() {
        return mContentId;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Order && ((Order) o).mContentId.equals(mContentId) && ((Order) o).mCount == mCount;
    }

    @Override
    public int hashCode() {
        return 31 * mContentId.hashCode() + mCount;
    }

    @Override
    public String toString() {
        return "Order(" + mContentId + " x" + mCount + ")";
    }
}
