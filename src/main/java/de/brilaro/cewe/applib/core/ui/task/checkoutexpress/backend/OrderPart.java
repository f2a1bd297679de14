package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.shoppingcart.Order;

/**
 * One article of an order as the cart calculates it: the order's main article or one of its add-ons.
 */
public class OrderPart {
    private final Order mOrder;
    private final ProjectType mProjectType;
    private final int mArticleId;
    private final int mQuantity;

    public OrderPart(Order order, ProjectType projectType, int articleId, int quantity) {
        mOrder = order;
        mProjectType = projectType;
        mArticleId = articleId;
        mQuantity = quantity;
    }

    public Order getOrder() {
        return mOrder;
    }

    public ProjectType getProjectType() {
        return mProjectType;
    }

    public int getArticleId() {
        return mArticleId;
    }

    public int getQuantity() {
        return mQuantity;
    }
}
