package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "keyaccounts")
public class GenericKeyaccountsResponse extends XTCIResponse {
    @Element(name = "content")
    private GenericKeyaccountsResponseContent content;

    public GenericKeyaccountsResponseContent getContent() {
        return content;
    }

    public void setContent(GenericKeyaccountsResponseContent content) {
        this.content = content;
    }

}
