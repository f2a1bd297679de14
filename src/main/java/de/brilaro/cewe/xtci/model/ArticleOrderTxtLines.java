package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

/**
 * The order text lines of an article ("TYPE=..." and the like).
 */
public class ArticleOrderTxtLines implements Serializable {
    @ElementList(entry = "line")
    private List<InnerElementString> lines;

    public List<InnerElementString> getLines() {
        return lines;
    }
}
