package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class Prices implements Serializable {
    @ElementList(entry = "price")
    private List<Price> prices;

    /**
    * The first price for input source and delivery type, or null.
    */
    public Price getPrice(int inputSource, int deliveryType) {
    if (prices != null) {
    for (Price p : prices) {
    if (p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType) {
    return p;
    }
    }
    }
    return null;
    }
    
    /**
    * The price for input source and delivery type whose tier quantity is the given one, or null.
    */
    public Price getPrice(int inputSource, int deliveryType, int quantity) {
    if (prices != null) {
    for (Price p : prices) {
    if (p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType
    && p.getQuantity() == quantity) {
    return p;
    }
    }
    }
    return null;
    }
    
    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

}
