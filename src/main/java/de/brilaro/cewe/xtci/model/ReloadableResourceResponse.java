package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Resources the client fetches by URL: address layouts, sitemap.
 */
@Root(name = "reloadableresources")
public class ReloadableResourceResponse extends XTCIResponse {
    @Element(name = "content")
    private ReloadableResourceResponseContent content;

    public ReloadableResourceResponseContent getContent() {
        return content;
    }

    public void setContent(ReloadableResourceResponseContent content) {
        this.content = content;
    }

}
