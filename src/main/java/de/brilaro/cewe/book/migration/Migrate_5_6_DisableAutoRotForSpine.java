package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * Areas on the spine keep their rotation: the editor's auto rotation is switched off for them.
 */
public class Migrate_5_6_DisableAutoRotForSpine extends AbsBookMigration {

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		boolean changed = false;
		for (Area a : BookAreas.onPlane(book.getGroup(GroupId.Cover), PlaneType.CoverSpineBleed)) {
			Markers.MarkerSet<Markers.AreaRestrictionFlag> r =
					a.getMarkers().get(Markers.Namespace.AREA_RESTRICTION, Markers.AreaRestrictionFlag.class);
			if (!r.has(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION)) {
				r.put(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION);
				changed = true;
			}
		}
		return changed;
	}
}
