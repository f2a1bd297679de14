package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderSources implements Serializable {
    @ElementList(entry = "order_source")
    private List<OrderSource> orderSources;

    /**
    * The order source of the input source and delivery type, or null.
    */
    public OrderSource get(int inputSource, int deliveryType) {
    if (orderSources != null) {
    for (OrderSource s : orderSources) {
    if (s.getInputSource() == inputSource && s.getDeliveryType() == deliveryType) {
    return s;
    }
    }
    }
    return null;
    }
    
    public List<OrderSource> getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(List<OrderSource> orderSources) {
        this.orderSources = orderSources;
    }

}
