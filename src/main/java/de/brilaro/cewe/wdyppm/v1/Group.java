package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Predicate;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page (or spread, cover, card side) of a document: its planes and its layers of areas.
 */
@Root(name = "group")
public class Group implements Hashable, Comparable<Group> {
    @Attribute
    private String id;
    @ElementList(entry = "plane")
    private List<Plane> planes;
    @ElementList(entry = "subgroup")
    private List<SubGroup> subgroups;

    private transient ProjectDocument mParent;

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
                r.planes.add(Plane.createCopy(p));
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

    void setId(GroupId gid) {
        id = gid.toString();
    }

    public ProjectDocument getParentDocument() {
        return mParent;
    }

    void setParent(ProjectDocument doc) {
        mParent = doc;
        for (SubGroup s : getSubGroupsInternal()) {
            s.setParent(this);
        }
    }

    List<Plane> getPlanesInternal() {
        if (planes == null) {
            planes = new ArrayList<>();
        }
        return planes;
    }

    List<SubGroup> getSubGroupsInternal() {
        if (subgroups == null) {
            subgroups = new ArrayList<>();
        }
        return subgroups;
    }

    public boolean hasPlane(PlaneType type) {
        return getPlane(type) != null;
    }

    /**
     * The plane of the given type, null if the group has none.
     */
    public Plane getPlane(PlaneType type) {
        for (Plane p : getPlanesInternal()) {
            if (p.getType() == type) {
                return p;
            }
        }
        return null;
    }

    public List<Plane> getPlanes() {
        return Collections.unmodifiableList(getPlanesInternal());
    }

    public List<Plane> filterPlanes(Predicate<PlaneType> filter) {
        List<Plane> r = new ArrayList<>();
        for (Plane p : getPlanesInternal()) {
            if (filter.apply(p.getType())) {
                r.add(p);
            }
        }
        return r;
    }

    /**
     * Puts the plane under the given type, replacing an existing one.
     */
    void putPlane(PlaneType type, Plane plane) {
        Plane old = getPlane(type);
        if (old != null) {
            getPlanesInternal().remove(old);
        }
        plane.setType(type);
        getPlanesInternal().add(plane);
    }

    public boolean hasSubGroup(SubGroupId id) {
        return getSubGroup(id) != null;
    }

    public SubGroup getSubGroup(SubGroupId sid) {
        for (SubGroup s : getSubGroupsInternal()) {
            if (s.getId() == sid) {
                return s;
            }
        }
        return null;
    }

    SubGroup addSubGroup(SubGroupId sid) {
        SubGroup s = getSubGroup(sid);
        if (s == null) {
            s = new SubGroup(sid);
            getSubGroupsInternal().add(s);
            Collections.sort(getSubGroupsInternal());
            s.setParent(this);
        }
        return s;
    }

    public List<SubGroup> getSubGroups() {
        List<SubGroup> l = new ArrayList<>(getSubGroupsInternal());
        Collections.sort(l);
        return l;
    }

    /**
     * All areas of the group, bottom layer first and by z inside a layer (a new list).
     */
    public List<Area> getSortedAreas() {
        List<Area> r = new ArrayList<>();
        for (SubGroup s : getSubGroups()) {
            r.addAll(s.getSortedAreas());
        }
        return r;
    }

    public int getAreaCount() {
        int n = 0;
        for (SubGroup s : getSubGroupsInternal()) {
            n += s.getAreasInternal().size();
        }
        return n;
    }

    @Override
    public int compareTo(Group o) {
        return getId().compareTo(o.getId());
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id);
        c.update(getPlanesInternal());
        c.update(getSubGroupsInternal());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Group)) return false;
        Group g = (Group) o;
        return java.util.Objects.equals(id, g.id) && getPlanesInternal().equals(g.getPlanesInternal())
                && getSubGroupsInternal().equals(g.getSubGroupsInternal());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, getPlanesInternal(), getSubGroupsInternal());
    }

    @Override
    public String toString() {
        return "Group(" + id + ")";
    }
}
