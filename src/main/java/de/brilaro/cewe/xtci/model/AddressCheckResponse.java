package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "addresscheck")
public class AddressCheckResponse extends XTCIResponse {
    @Element(name = "content")
    private AddressCheckResponseContent content;

    public AddressCheckResponseContent getContent() {
        return content;
    }

    public void setContent(AddressCheckResponseContent content) {
        this.content = content;
    }

}
