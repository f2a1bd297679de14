package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Photopacks implements Serializable, Cloneable {
    @ElementList(entry = "photopack")
    private List<Photopack> photopacks;

    @Override
    public Photopacks clone() {
    Photopacks p = new Photopacks();
    p.photopacks = photopacks == null ? null : new ArrayList<>(photopacks);
    return p;
    }
    
    public List<Photopack> getPhotopacks() {
        return photopacks;
    }

    public void setPhotopacks(List<Photopack> photopacks) {
        this.photopacks = photopacks;
    }

}
