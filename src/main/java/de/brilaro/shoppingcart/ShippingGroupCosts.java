package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.CurrencyCode;

import java.util.List;

/**
 * The costs of one shipping group (total, shipping, taxes) in its currency.
 */
public class ShippingGroupCosts {
    private final List<CostAggregated> mCosts;
    private final CurrencyCode mCurrency;

    public ShippingGroupCosts(List<CostAggregated> costs, CurrencyCode currency) {
        mCosts = costs;
        mCurrency = currency;
    }

    public List<CostAggregated> getCosts() {
        return mCosts;
    }

    /**
     * The cost of the given type, null if there is none.
     */
    public CostAggregated getCost(CostType type) {
        for (CostAggregated c : mCosts) {
            if (c.getType() == type) {
                return c;
            }
        }
        return null;
    }

    public CurrencyCode getCurrency() {
        return mCurrency;
    }
}
