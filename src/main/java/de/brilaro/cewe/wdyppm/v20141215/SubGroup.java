/*
 * Holds one serialized subgroup: an id, a z-order and a list of areas. Groups sort by z-order, and
 * areas can be walked read-only or taken as a sorted copy. createCopy deep-copies the areas.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.collections.IteratorReadOnly;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Root(name="subgroup")
public class SubGroup implements Comparable<SubGroup>, Iterable<Area>, Hashable {
	@Attribute
	private String id;
	@ElementList(entry="area")
	private List<Area> areas;
	@Attribute
    private int groupZOrder ;

	SubGroup() {
		super();
	}

    /**
     * A null area list stays null, and otherwise each area is copied with Area.createCopy.
     */
    public static SubGroup createCopy(SubGroup g) {
        SubGroup g2 = new SubGroup();
        g2.groupZOrder = g.groupZOrder;
        g2.id = g.id;
        if(g.areas != null) {
            g2.areas = new ArrayList<Area>();
            for( Area a : g.areas) {
                g2.areas.add(Area.createCopy(a));
            }
        }
        return g2;
    }

	public int getGroupZOrder() {
		return groupZOrder;
	}

    void setGroupZOrder(int groupZOrder) {
        this.groupZOrder = groupZOrder;
    }

	List<Area> getAreas() {
		return areas;
	}
	void setAreas(List<Area> areas) {
		this.areas = areas;
	}
	/**
	 * The id is kept as a name string and turned back with SubGroupId.valueOf on each call, and
	 * null maps to null in both directions.
	 */
	public SubGroupId getId() {
		if(id == null) {
			return null;
		}
		return SubGroupId.valueOf(id);
	}
	public void setId(SubGroupId id) {
        if(id == null) {
            this.id = null;
        } else {
            this.id = id.name();
        }
	}

	@Override
	public Iterator<Area> iterator() {
		// Replaces a null list with an empty one so iteration yields nothing, and the wrapper
		// blocks changes through the iterator.
		if(areas == null) {
			areas = new ArrayList<Area>();
		}
		return new IteratorReadOnly<Area>(getAreas().iterator());
	}
	@Override
	public int compareTo(SubGroup o) {
		// Sorts ascending by z-order: 3 against 5 gives -2, so the group with z-order 3 comes
		// first.
		return this.groupZOrder - o.groupZOrder;
	}

	/**
	 * Returns all contained areas sorted. <b>Note:</b> This does not change
	 * the order of the original elements as it sorts a copy of the list.
	 */
	public List<Area> getSortedAreas() {
		List<Area> l = new ArrayList<Area>();
		if(areas == null) {
			return l;
		}
		for(Area a : getAreas()) {
			l.add(a);
		}
		// Uses the areas' own natural ordering.
		Collections.sort(l);
		return l;
	}




    @Override
    public void hash(HashCalculator hashCalculator) {
        // The order matters here: the id, then the z-order, then each area in list order.
        hashCalculator.update(id);
        hashCalculator.update(groupZOrder);
        if(areas != null) {
            for(Area a : areas) {
                hashCalculator.update(a);
            }
        }
    }
}
