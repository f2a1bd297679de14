package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "cat")
public class SitemapResponseCat implements Serializable {
    @Attribute(name = "head_id")
    private String headId;
    @Attribute(name = "href")
    private String href;
    @ElementList(entry = "cat")
    private List<SitemapResponseCat> cats;

    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public List<SitemapResponseCat> getCats() {
        return cats;
    }

    public void setCats(List<SitemapResponseCat> cats) {
        this.cats = cats;
    }

}
