package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.List;

/**
 * The left page of the first double page and the right page of the last are glued to the cover:
 * their spreads get a spawn plane on the page that is used, and the areas lying on the glued page
 * become keep-out zones.
 */
public class Migrate_AddSpawnPlanesSettingKeepOut extends AbsBookMigration {

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		List<Group> pages = BookAreas.doublePages(book);
		if (pages.isEmpty()) {
			return false;
		}
		boolean changed = mark(book, pages.get(0), PlaneType.LeftPageBleed, PlaneType.RightPageBleed);
		changed |= mark(book, pages.get(pages.size() - 1), PlaneType.RightPageBleed, PlaneType.LeftPageBleed);
		return changed;
	}

	private static boolean mark(ProjectDocumentBook book, Group g, PlaneType glued, PlaneType used) {
		Plane p = g.getPlane(used);
		if (p == null || g.hasPlane(PlaneType.Spawn)) {
			return false;
		}
		book.putPlane(g.getId(), PlaneType.Spawn, new Plane(p.getInset().asRectF()));
		for (Area a : BookAreas.onPlane(g, glued)) {
			a.getMarkerHelper().setKeepOutZone(true);
		}
		return true;
	}
}
