package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A transfer (postage) of a shipping group with its prices.
 */
@Root(name = "transfer")
public class Transfer implements Serializable, PricesContainer {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "group")
    private int group;
    @Attribute(name = "model")
    private int model;
    @Attribute(name = "name", required = false)
    private String name;
    @Element(name = "base_prices")
    private Prices basePrices;
    @Element(name = "discount_prices", required = false)
    private Prices discountPrices;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Prices getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(Prices discountPrices) {
        this.discountPrices = discountPrices;
    }
}
