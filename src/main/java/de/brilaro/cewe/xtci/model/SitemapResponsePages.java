package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class SitemapResponsePages implements Serializable {
    @ElementList(entry = "page")
    private List<SitemapResponsePage> pages;

    public List<SitemapResponsePage> getPages() {
        return pages;
    }

    public void setPages(List<SitemapResponsePage> pages) {
        this.pages = pages;
    }

}
