package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * An order with the calculated costs of its parts and the articles paid from credit.
 */
public class OrderWithPartsCalculation {
    private final Order mOrder;
    private final List<OrderPartCalculation> mParts;
    private final List<ArticlePaidFromCredit> mArticlesPaidFromCredits;

    public OrderWithPartsCalculation(Order order, List<OrderPartCalculation> parts, List<ArticlePaidFromCredit> paidFromCredits) {
        mOrder = order;
        mParts = parts;
        mArticlesPaidFromCredits = paidFromCredits == null ? new ArrayList<>() : paidFromCredits;
    }

    public Order getOrder() {
        return mOrder;
    }

    public int getCount() {
        return mOrder.getCount();
    }

    public String getContentId() {
        return mOrder.getContentId();
    }

    /**
     * The sum of the costs of the order's parts, each its cost of one piece times its quantity.
     */
    public Cost getTotal() {
        Money first = null;
        long gross = 0;
        double vat = 0;
        for (OrderPartCalculation p : mParts) {
            Money g = p.getCost().getGross();
            if (first == null) {
                first = g;
                vat = p.getCost().getVATShare();
            }
            gross += g.getValue() * p.getQuantity();
        }
        if (first == null) {
            throw new IllegalStateException("order without parts: " + mOrder);
        }
        return CostNetGross.costOfGross(Money.moneyOf(first.getCurrency(), first.getSubunit(), gross), vat);
    }

    public List<OrderPartCalculation> getParts() {
        return mParts;
    }

    public List<ArticlePaidFromCredit> getArticlesPaidFromCredits() {
        return mArticlesPaidFromCredits;
    }
}
