package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "orderfinish")
public class OrderFinishResponse extends XTCIResponse {
    @Element(name = "content")
    private OrderFinishResponseContent content;

    public OrderFinishResponseContent getContent() {
        return content;
    }

    public void setContent(OrderFinishResponseContent content) {
        this.content = content;
    }

}
