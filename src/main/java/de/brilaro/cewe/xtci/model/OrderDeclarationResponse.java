package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "orderdeclaration")
public class OrderDeclarationResponse extends XTCIResponse {
    @Element(name = "content")
    private OrderDeclarationResponseContent content;

    public OrderDeclarationResponseContent getContent() {
        return content;
    }

    public void setContent(OrderDeclarationResponseContent content) {
        this.content = content;
    }

}
