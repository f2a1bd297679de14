package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of the 2014-12-15 model: its planes and its layers of areas.
 */
@Root(name = "group")
public class Group implements Hashable {
    @Attribute
    private String id;
    @ElementList(entry = "plane")
    private List<Plane> planes;
    @ElementList(entry = "subgroup")
    private List<SubGroup> subgroups;

    Group() {
    }

    Group(GroupId id) {
        this.id = id.toString();
    }

    static Group createCopy(Group g) {
        Group r = new Group();
        r.id = g.id;
        if (g.planes != null) {
            r.planes = new ArrayList<>();
            for (Plane p : g.planes) {
                r.planes.add(Plane.copy(p, null));
            }
        }
        if (g.subgroups != null) {
            r.subgroups = new ArrayList<>();
            for (SubGroup s : g.subgroups) {
                r.subgroups.add(SubGroup.createCopy(s));
            }
        }
        return r;
    }

    public GroupId getId() {
        return GroupId.fromString(id);
    }

    List<Plane> planes() {
        if (planes == null) {
            planes = new ArrayList<>();
        }
        return planes;
    }

    List<SubGroup> subGroups() {
        if (subgroups == null) {
            subgroups = new ArrayList<>();
        }
        return subgroups;
    }

    public Plane getPlane(PlaneType type) {
        for (Plane p : planes()) {
            if (p.getId() == type) {
                return p;
            }
        }
        return null;
    }

    void putPlane(PlaneType type, Plane plane) {
        planes().remove(getPlane(type));
        Plane p = Plane.copy(plane, type);
        planes().add(p);
    }

    public SubGroup getSubGroup(SubGroupId sid) {
        for (SubGroup s : subGroups()) {
            if (s.getId() == sid) {
                return s;
            }
        }
        return null;
    }

    SubGroup addSubGroup(SubGroupId sid) {
        SubGroup s = getSubGroup(sid);
        if (s == null) {
            s = new SubGroup();
            s.setId(sid);
            s.setGroupZOrder(sid.ordinal());
            subGroups().add(s);
            Collections.sort(subGroups());
        }
        return s;
    }

    /**
     * All areas, bottom layer first and by z inside a layer.
     */
    public List<Area> getSortedAreas() {
        List<SubGroup> l = new ArrayList<>(subGroups());
        Collections.sort(l);
        List<Area> r = new ArrayList<>();
        for (SubGroup s : l) {
            r.addAll(s.getSortedAreas());
        }
        return r;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id);
        c.update(planes());
        c.update(subGroups());
    }
}
