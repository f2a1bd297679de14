package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

/**
 * A cost given as gross or net amount and VAT share; the other side is computed (rounded to the
 * smallest unit).
 */
public final class CostNetGross implements Cost {
    private final Money mNet;
    private final Money mGross;
    private final double mVATShare;

    private CostNetGross(Money net, Money gross, double vatShare) {
        mNet = net;
        mGross = gross;
        mVATShare = vatShare;
    }

    /**
     * E.g. 119 gross at 0.19 gives 100 net.
     */
    public static CostNetGross costOfGross(Money gross, double vatShare) {
        long net = Math.round(gross.getValue() / (1.0 + vatShare));
        return new CostNetGross(Money.moneyOf(gross.getCurrency(), gross.getSubunit(), net), gross, vatShare);
    }

    /**
     * E.g. 100 net at 0.19 gives 119 gross.
     */
    public static CostNetGross costOfNet(Money net, double vatShare) {
        long gross = Math.round(net.getValue() * (1.0 + vatShare));
        return new CostNetGross(net, Money.moneyOf(net.getCurrency(), net.getSubunit(), gross), vatShare);
    }

    @Override
    public Money getNet() {
        return mNet;
    }

    @Override
    public Money getGross() {
        return mGross;
    }

    @Override
    public double getVATShare() {
        return mVATShare;
    }

    @Override
    public String toString() {
        return "Cost(net " + mNet + ", gross " + mGross + ")";
    }
}
