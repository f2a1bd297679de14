package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class IDObjects implements Serializable {
    @ElementList(entry = "article")
    private List<IDObject> linkedArticles;

    public List<IDObject> getLinkedArticles() {
        return linkedArticles;
    }

    public void setLinkedArticles(List<IDObject> linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

}
