package de.brilaro.shoppingcart;

import java.util.Arrays;
import java.util.List;

/**
 * Why an order of a cart cannot be calculated, with the names of the projects concerned.
 */
public class CartScrubResult {
    public enum CartProjectState {
        ProjectRemoved, ProjectDamaged, ArticleMissing
    }

    private final Order mOrder;
    private final CartProjectState mState;
    private final String[] mProjectNames;

    public CartScrubResult(Order order, CartProjectState state, String... projectNames) {
        mOrder = order;
        mState = state;
        mProjectNames = projectNames;
    }

    public Order getOrder() {
        return mOrder;
    }

    public CartProjectState getState() {
        return mState;
    }

    /**
     * What is known of the order's project (its name), the first entry may be null.
     */
    public List<String> getInfo() {
        return Arrays.asList(mProjectNames);
    }

    public String[] getProjectNames() {
        return mProjectNames;
    }

    @Override
    public String toString() {
        return "CartScrubResult(" + mOrder + ", " + mState + ", " + Arrays.toString(mProjectNames) + ")";
    }
}
