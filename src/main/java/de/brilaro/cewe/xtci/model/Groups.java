package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Groups implements Serializable {
    @ElementList(entry = "group")
    private List<Group> groups;

    /**
    * The shipping groups the listed groups stand for; ids without a shipping group are left out.
    */
    public List<de.brilaro.cewe.xtci.enums.ShippingGroup> getAsShippingGroups() {
    List<de.brilaro.cewe.xtci.enums.ShippingGroup> r = new ArrayList<>();
    if (groups != null) {
    for (Group g : groups) {
    de.brilaro.cewe.xtci.enums.ShippingGroup sg = de.brilaro.cewe.xtci.enums.ShippingGroup.fromId(g.getId());
    if (sg != null) {
    r.add(sg);
    }
    }
    }
    return r;
    }
    
    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

}
