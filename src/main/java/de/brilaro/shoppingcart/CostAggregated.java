package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

/**
 * A summed cost of a cart or shipping group, marked with what it stands for.
 */
public class CostAggregated implements Cost {
    private final Cost mCost;
    private final CostType mType;

    public CostAggregated(Cost cost, CostType type) {
        mCost = cost;
        mType = type;
    }

    public CostType getType() {
        return mType;
    }

    @Override
    public Money getNet() {
        return mCost.getNet();
    }

    @Override
    public Money getGross() {
        return mCost.getGross();
    }

    @Override
    public double getVATShare() {
        return mCost.getVATShare();
    }

    @Override
    public String toString() {
        return mType + ": " + mCost;
    }
}
