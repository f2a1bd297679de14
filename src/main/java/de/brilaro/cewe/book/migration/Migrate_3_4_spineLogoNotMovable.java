package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The producer's logo on the spine may be neither moved, resized, rotated nor removed.
 */
public class Migrate_3_4_spineLogoNotMovable extends AbsBookMigration {

	private final CWResources mResources;

	public Migrate_3_4_spineLogoNotMovable(CWResources resources) {
		mResources = resources;
	}

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		boolean changed = false;
		for (Area a : BookAreas.onPlane(book.getGroup(GroupId.Cover), PlaneType.CoverSpineBleed)) {
			if (BookAreas.hasSubType(a, AreaSubType.LOGO)
					&& !a.getMarkers().get(Markers.Namespace.AREA_RESTRICTION, Markers.AreaRestrictionFlag.class).has(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT)) {
				MarkerHelper m = a.getMarkerHelper();
				m.setFixedTopLeft(true);
				m.setFixedWidthHeight(true);
				m.setFixedRotation(true);
				m.setFixedRemovalArea(true);
				changed = true;
			}
		}
		return changed;
	}
}
