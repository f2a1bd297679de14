package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * An add-on of the price list, the articles it goes with and its prices.
 */
@Root(name = "add_on")
public class AddOn implements Serializable, PricesContainer {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "editor_name")
    private String editorName;
    @Attribute(name = "product_class")
    private String productClass;
    @Element(name = "linked_articles")
    private IDObjects linkedArticles;
    @Element(name = "base_prices")
    private Prices basePrices;
    @Element(name = "discount_prices")
    private Prices discountPrices;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public String getProductClass() {
        return productClass;
    }

    public void setProductClass(String productClass) {
        this.productClass = productClass;
    }

    public IDObjects getLinkedArticles() {
        return linkedArticles;
    }

    public void setLinkedArticles(IDObjects linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

    public Prices getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(Prices discountPrices) {
        this.discountPrices = discountPrices;
    }

    /**
     * The add-on's name as the price list shows it (its name in the editor).
     */
    public String getName() {
        return getEditorName();
    }
}
