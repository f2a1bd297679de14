package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderDeclarationResponseContentPreviousOrderArtIds implements Serializable {
    @ElementList(entry = "art_id")
    private List<IDObject> artIds;

    public List<IDObject> getArtIds() {
        return artIds;
    }

    public void setArtIds(List<IDObject> artIds) {
        this.artIds = artIds;
    }

}
