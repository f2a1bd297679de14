package de.brilaro.cewe.book.migration;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * Page backgrounds must cover exactly their page's bleed; older books had them a few units off.
 */
public class Migrate_4_5_backgroundNotExpectedSize extends AbsBookMigration {

	private final CWResources mResources;

	public Migrate_4_5_backgroundNotExpectedSize(CWResources resources) {
		mResources = resources;
	}

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		boolean changed = false;
		RectF cur = new RectF();
		for (Group g : book.getGroups()) {
			for (Area a : g.getSortedAreas()) {
				if (a.getType() != AreaType.ProductionBackground) {
					continue;
				}
				RectF want;
				if (a.getId().startsWith(PageProperties.UID_PREFIX_LEFT_BACKGROUND)) {
					want = BookEditor.getBackgroundRect(book, g.getId(), PlaneType.LeftPageBleed, PlaneType.LeftPageCut);
				} else if (a.getId().startsWith(PageProperties.UID_PREFIX_RIGHT_BACKGROUND)) {
					want = BookEditor.getBackgroundRect(book, g.getId(), PlaneType.RightPageBleed, PlaneType.RightPageCut);
				} else if (g.getId() == GroupId.Cover) {
					want = BookEditor.getBackgroundRect(book, g.getId(), PlaneType.SinglePageBleed, PlaneType.SinglePageCut);
				} else {
					continue;
				}
				a.get(cur);
				if (want != null && !cur.equals(want)) {
					a.set(want);
					changed = true;
				}
			}
		}
		return changed;
	}
}
