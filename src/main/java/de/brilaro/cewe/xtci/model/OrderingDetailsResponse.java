package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * What the keyaccount offers: groups, order sources, currencies, countries, languages, payment and shipment methods.
 */
@Root(name = "orderingdetails")
public class OrderingDetailsResponse extends XTCIResponse {
    @Element(name = "content")
    private OrderingDetailsResponseContent content;

    public OrderingDetailsResponseContent getContent() {
        return content;
    }

    public void setContent(OrderingDetailsResponseContent content) {
        this.content = content;
    }

}
