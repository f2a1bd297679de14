/*
 * Wraps an order calculation response: the calculated content as the XML element content, beside
 * whatever XTCIResponse supplies, plus a free Object payload.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * response for the ordercalculation_request
 */
@Root(name = "ordercalculation")
public class OrderCalculationResponse extends XTCIResponse {
    @Element
    private OrderCalculationResponseContent content;

    public OrderCalculationResponseContent getContent() {
        return content;
    }

    public void setContent(OrderCalculationResponseContent content) {
        this.content = content;
    }

    /**
     * Unlike content this field carries no serializer annotation and accepts any object.
     */
    private Object wdyPayload;

    public Object getWdyPayload() {
        return wdyPayload;
    }

    public void setWdyPayload(Object wdyPayload) {
        this.wdyPayload = wdyPayload;
    }

}
