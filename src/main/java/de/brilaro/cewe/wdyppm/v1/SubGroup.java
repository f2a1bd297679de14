package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One layer of a group holding areas; layers order by their {@link SubGroupId}.
 */
@Root(name = "subgroup")
public class SubGroup implements Comparable<SubGroup>, Hashable, Iterable<Area> {
    @Attribute
    private String id;
    @ElementList(entry = "area")
    private List<Area> areas;

    private transient Group mParent;

    SubGroup() {
    }

    SubGroup(SubGroupId id) {
        this.id = id.name();
    }

    static SubGroup createCopy(SubGroup s) {
        SubGroup r = new SubGroup();
        r.id = s.id;
        if (s.areas != null) {
            r.areas = new ArrayList<>();
            for (Area a : s.areas) {
                r.areas.add(Area.createCopy(a));
            }
        }
        return r;
    }

    public SubGroupId getId() {
        return SubGroupId.valueOf(id);
    }

    public Group getParentGroup() {
        return mParent;
    }

    void setParent(Group g) {
        mParent = g;
        for (Area a : getAreasInternal()) {
            a.setParent(this);
        }
    }

    List<Area> getAreasInternal() {
        if (areas == null) {
            areas = new ArrayList<>();
        }
        return areas;
    }

    /**
     * The areas of this layer by z-order (a new list).
     */
    public List<Area> getSortedAreas() {
        List<Area> l = new ArrayList<>(getAreasInternal());
        l.sort((a, b) -> Integer.compare(a.getZ(), b.getZ()));
        return l;
    }

    void add(Area a) {
        int z = 0;
        for (Area o : getAreasInternal()) {
            z = Math.max(z, o.getZ() + 1);
        }
        a.setZ(z);
        getAreasInternal().add(a);
        a.setParent(this);
    }

    boolean remove(Area a) {
        return getAreasInternal().remove(a);
    }

    @Override
    public int compareTo(SubGroup o) {
        return getId().compareTo(o.getId());
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id);
        c.update(getAreasInternal());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubGroup && java.util.Objects.equals(id, ((SubGroup) o).id)
                && getAreasInternal().equals(((SubGroup) o).getAreasInternal());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, getAreasInternal());
    }

    /**
     * The areas of this layer, bottom to top.
     */
    @Override
    public java.util.Iterator<Area> iterator() {
        return getSortedAreas().iterator();
    }
}
