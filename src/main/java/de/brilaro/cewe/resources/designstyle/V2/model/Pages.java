package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * The style's page sequence: the first pages in order, pages placed relative to the last page,
 * and the pages repeated for all others.
 */
@Root(name = "pages")
public class Pages {
    @ElementList(entry = "firstpage")
    List<Page> firstPages;
    @ElementList(entry = "particularpage")
    List<Page> particularPages;
    @ElementList(entry = "undefinedpage")
    List<Page> undefinedPages;

    public Page[] getFirstPages() {
        return toArray(firstPages);
    }

    public Page[] getParticularPages() {
        return toArray(particularPages);
    }

    public Page[] getUndefinedPages() {
        return toArray(undefinedPages);
    }

    private static Page[] toArray(List<Page> l) {
        return l == null ? new Page[0] : l.toArray(new Page[l.size()]);
    }
}
