package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class Countries implements Serializable {
    @ElementList(entry = "country")
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

}
