package de.brilaro.cewe.book.migration;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The right page's bleed plane must start where the left page's ends; books that had a gap or an
 * overlap there rendered the right pages shifted. The right bleed plane is moved back in place.
 */
public class Migrate_1_2 extends AbsBookMigration {

	private final CWResources mResources;

	public Migrate_1_2(CWResources resources) {
		mResources = resources;
	}

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		boolean changed = false;
		for (Group g : book.getGroups()) {
			Plane left = g.getPlane(PlaneType.LeftPageBleed);
			Plane right = g.getPlane(PlaneType.RightPageBleed);
			if (left == null || right == null) {
				continue;
			}
			RectF l = left.getInset().asRectF();
			RectF r = right.getInset().asRectF();
			if (r.left != l.right) {
				float w = r.width();
				r.left = l.right;
				r.right = l.right + w;
				right.setInset(r);
				changed = true;
			}
		}
		return changed;
	}
}
