package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The producer's code on the back cover is now an image of a new size; its image matrix is set so
 * the whole image fills its area.
 */
public class Migrate_Photobook_Barcode_Change extends AbsBookMigration {

	private final CWResources mResources;
	private final CWProjectBook mProject;

	public Migrate_Photobook_Barcode_Change(CWResources resources, CWProjectBook project) {
		mResources = resources;
		mProject = project;
	}

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		boolean changed = false;
		if (book.getGroup(GroupId.Cover) == null) {
			return false;
		}
		for (Area a : book.getGroup(GroupId.Cover).getSortedAreas()) {
			AreaImage img = a.getAbstraction(AreaImage.class);
			if (img == null || !BookAreas.hasSubType(a, AreaSubType.LOGO) || img.getImageWidth() <= 0 || img.getImageHeight() <= 0) {
				continue;
			}
			float sx = a.getWidth() / img.getImageWidth();
			float sy = a.getHeight() / img.getImageHeight();
			float[] want = {sx, 0, 0, 0, sy, 0, 0, 0, 1};
			float[] cur = new float[9];
			img.getImageMatrix(cur);
			if (!java.util.Arrays.equals(cur, want)) {
				img.setImageMatrix(want);
				changed = true;
			}
		}
		return changed;
	}
}
