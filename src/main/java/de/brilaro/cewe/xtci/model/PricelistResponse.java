package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Articles, add-ons and transfers with their prices.
 */
@Root(name = "pricelist")
public class PricelistResponse extends XTCIResponse {
    @Element(name = "content")
    private PricelistResponseContent content;

    public PricelistResponseContent getContent() {
        return content;
    }

    public void setContent(PricelistResponseContent content) {
        this.content = content;
    }

}
