package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderPositionParts implements Serializable {
    @ElementList(entry = "part")
    private List<OrderPositionPart> parts;

    public List<OrderPositionPart> getParts() {
        return parts;
    }

    public void setParts(List<OrderPositionPart> parts) {
        this.parts = parts;
    }

}
