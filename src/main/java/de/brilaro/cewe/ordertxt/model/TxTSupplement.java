package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * An add-on article ordered with the position (e.g. a gift box), with its quantity.
 */
public class TxTSupplement {
    private int articleId;
    private int quantity;

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * A "content" part of the add-on article, without file.
     */
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = new OrderPositionPart();
        part.setType("content");
        part.setArtId(articleId);
        part.setQuantity(quantity);
        return part;
    }
}
