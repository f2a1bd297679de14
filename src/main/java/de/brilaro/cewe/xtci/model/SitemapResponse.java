package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The keyaccount's web sitemap: nested categories and single pages.
 */
@Root(name = "sitemap")
public class SitemapResponse implements Serializable {
    @ElementList(entry = "cat")
    private List<SitemapResponseCat> cats;
    @Element(name = "single")
    private SitemapResponsePages single;

    public List<SitemapResponseCat> getCats() {
        return cats;
    }

    public void setCats(List<SitemapResponseCat> cats) {
        this.cats = cats;
    }

    public SitemapResponsePages getSingle() {
        return single;
    }

    public void setSingle(SitemapResponsePages single) {
        this.single = single;
    }

}
