package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Root(name = "shipment_method")
public class ShipmentMethod implements Serializable {
    @Attribute(name = "id")
    private String id;
    @Attribute(name = "name")
    private String name;
    @ElementList(entry = "excluded", required = false)
    private List<ShipmentMethodExcluded> excludeds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * What this method is not offered for (a shipping group, a pay method ...); empty when nothing.
     */
    public List<ShipmentMethodExcluded> getExcludeds() {
        return excludeds == null ? new ArrayList<ShipmentMethodExcluded>() : excludeds;
    }

    public void setExcludeds(List<ShipmentMethodExcluded> excludeds) {
        this.excludeds = excludeds;
    }
}
