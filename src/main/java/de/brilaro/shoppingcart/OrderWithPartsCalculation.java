package de.brilaro.shoppingcart;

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

    public List<OrderPartCalculation> getParts() {
        return mParts;
    }

    public List<ArticlePaidFromCredit> getArticlesPaidFromCredits() {
        return mArticlesPaidFromCredits;
    }
}
