package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.List;

/**
 * The texts on the first and the last page tell that the page cannot be edited; they are editor
 * hints, fixed in place and not printed as content.
 */
public class Migrate_AddEditorHintRestriction extends AbsBookMigration {

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		List<Group> pages = BookAreas.doublePages(book);
		if (pages.isEmpty()) {
			return false;
		}
		boolean changed = hint(pages.get(0), PlaneType.LeftPageBleed);
		changed |= hint(pages.get(pages.size() - 1), PlaneType.RightPageBleed);
		return changed;
	}

	private static boolean hint(Group g, PlaneType page) {
		boolean changed = false;
		for (Area a : BookAreas.onPlane(g, page)) {
			MarkerHelper m = a.getMarkerHelper();
			if (a.getType() == AreaType.Html && !m.isEditorHint()) {
				m.setEditorHint(true);
				m.setFixedTopLeft(true);
				m.setFixedWidthHeight(true);
				m.setFixedRemovalArea(true);
				changed = true;
			}
		}
		return changed;
	}
}
