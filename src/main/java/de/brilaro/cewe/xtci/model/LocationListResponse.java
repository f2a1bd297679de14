package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "locations")
public class LocationListResponse extends XTCIResponse {
    @Element(name = "content")
    private LocationListResponseContent content;

    public LocationListResponseContent getContent() {
        return content;
    }

    public void setContent(LocationListResponseContent content) {
        this.content = content;
    }

}
