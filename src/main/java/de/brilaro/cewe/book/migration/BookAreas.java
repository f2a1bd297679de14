package de.brilaro.cewe.book.migration;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Area lookups the book migrations share.
 */
final class BookAreas {

	private BookAreas() {
	}

	/**
	 * The areas of the group whose centre lies on the given plane.
	 */
	static List<Area> onPlane(Group g, PlaneType type) {
		List<Area> r = new ArrayList<>();
		Plane p = g == null ? null : g.getPlane(type);
		if (p == null) {
			return r;
		}
		RectF rect = p.getInset().asRectF();
		for (Area a : g.getSortedAreas()) {
			if (rect.contains(a.getLeft() + a.getWidth() / 2f, a.getTop() + a.getHeight() / 2f)) {
				r.add(a);
			}
		}
		return r;
	}

	static boolean hasSubType(Area a, AreaSubType t) {
		return a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(t);
	}

	/**
	 * The double pages in order, the cover left out.
	 */
	static List<Group> doublePages(ProjectDocument doc) {
		List<Group> r = new ArrayList<>();
		for (Group g : doc.getGroups()) {
			if (g.getId() != GroupId.Cover) {
				r.add(g);
			}
		}
		Collections.sort(r);
		return r;
	}
}
