package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class LocationListResponseContent implements Serializable {
    @ElementList(entry = "location")
    private List<StoreLocation> locations;

    public List<StoreLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<StoreLocation> locations) {
        this.locations = locations;
    }

}
