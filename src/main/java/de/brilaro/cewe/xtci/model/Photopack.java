package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "photopack")
public class Photopack implements Serializable {
    @Attribute(name = "article_id")
    private int articleId;
    @Attribute(name = "quantity")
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
     * The article the pack pays for (as the cart reads it).
     */
    public int getArtId() {
        return articleId;
    }

    /**
     * The units left in the pack.
     */
    public int getResidualAmount() {
        return quantity;
    }
}
