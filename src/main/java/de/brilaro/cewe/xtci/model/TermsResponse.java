package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "terms")
public class TermsResponse extends XTCIResponse {
    @Element(name = "content")
    private TermsResponseContent content;

    public TermsResponseContent getContent() {
        return content;
    }

    public void setContent(TermsResponseContent content) {
        this.content = content;
    }

}
