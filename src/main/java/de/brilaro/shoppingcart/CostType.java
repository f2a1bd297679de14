package de.brilaro.shoppingcart;

/**
 * What a cost of a cart or shipping group stands for.
 */
public enum CostType {
    TOTAL, ARTICLES, SHIPPING, SALES_TAX, PROVINCIAL_SALES_TAX, REFUND_COUPON, DISCOUNT
}
