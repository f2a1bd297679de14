package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a template is meant for: article categories, page types and sub categories.
 */
@Root(name = "filter")
public class Filter implements Serializable {
    @ElementList(entry = "articlecategory")
    private List<InnerElementString> articleCategories;
    @ElementList(entry = "pagetype")
    private List<InnerElementString> pageTypes;
    @ElementList(entry = "subcategory")
    private List<InnerElementString> subCategories;

    public Filter() {
    }

    /**
     * A copy with its own lists (the value objects are copied too).
     */
    public Filter(Filter o) {
        articleCategories = copy(o.articleCategories);
        pageTypes = copy(o.pageTypes);
        subCategories = copy(o.subCategories);
    }

    /**
     * Adds the other filter's values that this one does not hold yet.
     */
    public void join(Filter o) {
        articleCategories = union(articleCategories, o.articleCategories);
        pageTypes = union(pageTypes, o.pageTypes);
        subCategories = union(subCategories, o.subCategories);
    }

    public List<InnerElementString> getArticleCategories() {
        return articleCategories == null ? new ArrayList<InnerElementString>() : articleCategories;
    }

    public List<InnerElementString> getPageTypes() {
        return pageTypes == null ? new ArrayList<InnerElementString>() : pageTypes;
    }

    public List<InnerElementString> getSubCategories() {
        return subCategories == null ? new ArrayList<InnerElementString>() : subCategories;
    }

    private static List<InnerElementString> copy(List<InnerElementString> l) {
        if (l == null) {
            return null;
        }
        List<InnerElementString> r = new ArrayList<>(l.size());
        for (InnerElementString s : l) {
            r.add(s.clone());
        }
        return r;
    }

    private static List<InnerElementString> union(List<InnerElementString> a, List<InnerElementString> b) {
        List<InnerElementString> r = a == null ? new ArrayList<InnerElementString>() : a;
        if (b != null) {
            for (InnerElementString s : b) {
                boolean found = false;
                for (InnerElementString x : r) {
                    if (x.getValue() != null && x.getValue().equals(s.getValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    r.add(s.clone());
                }
            }
        }
        return r;
    }
}
