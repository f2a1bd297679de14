package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * An article a store's instant-print kiosk prints.
 */
@Root(name = "condition")
public class PrinterCondition implements Serializable {
    @Attribute(name = "art_id")
    private int artId;

    public PrinterCondition() {
    }

    PrinterCondition(int artId) {
        this.artId = artId;
    }

    public int getArtId() {
        return artId;
    }
}
