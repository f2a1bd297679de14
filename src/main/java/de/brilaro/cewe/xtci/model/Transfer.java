package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A transfer (postage) of a shipping group with its prices.
 */
@Root(name = "transfer")
public class Transfer implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "group")
    private int group;
    @Attribute(name = "model")
    private int model;
    @Element(name = "base_prices")
    private Prices basePrices;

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

}
