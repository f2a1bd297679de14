package de.brilaro.shoppingcart;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One position of a cart: a project (its content id) ordered count times.
 */
public class Order implements Serializable {
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());
    private final long mId;
    private final String mContentId;
    private int mCount;

    public Order(String contentId, int count) {
        this(sNextId.incrementAndGet(), contentId, count);
    }

    /**
     * An order under a given id, e.g. the same order with another count.
     */
    public Order(long id, String contentId, int count) {
        mId = id;
        mContentId = contentId;
        mCount = count;
    }

    public Order(Order other) {
        this(other.mId, other.mContentId, other.mCount);
    }

    public long getId() {
        return mId;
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
