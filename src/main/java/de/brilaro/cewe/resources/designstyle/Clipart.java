package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The design elements (cliparts) a design style offers.
 */
@Root(name = "clipart")
public class Clipart implements Serializable {
    @ElementList(entry = "item")
    private List<Item> items;

    /**
    * One design element of the list.
    */
    @Root(name = "item")
    public static class Item implements Serializable {
    @Attribute
    private String designElementId;
    
    public String getDesignElementId() {
    return designElementId;
    }
    }
    
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

}
