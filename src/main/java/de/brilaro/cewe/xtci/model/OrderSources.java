package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderSources implements Serializable {
    @ElementList(entry = "order_source")
    private List<OrderSource> orderSources;

    public List<OrderSource> getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(List<OrderSource> orderSources) {
        this.orderSources = orderSources;
    }

}
