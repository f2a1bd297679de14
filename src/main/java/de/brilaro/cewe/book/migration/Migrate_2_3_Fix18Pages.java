package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Books made from a broken template had 18 inner pages, which no article allows (they come in
 * steps of 4 from 16 on); the surplus double page at the end is removed, leaving 16.
 */
public class Migrate_2_3_Fix18Pages extends AbsBookMigration {

	private final CWResources mResources;

	public Migrate_2_3_Fix18Pages(CWResources resources) {
		mResources = resources;
	}

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		List<Group> doublePages = new ArrayList<>();
		int pages = 0;
		for (Group g : book.getGroups()) {
			if (g.getId() != GroupId.Cover) {
				doublePages.add(g);
				pages += g.getPlanes().stream().filter(p -> p.getType() != null && p.getType().name().endsWith("PageBleed")).count();
			}
		}
		if (pages != 18 || doublePages.size() < 2) {
			return false;
		}
		Collections.sort(doublePages);
		// the last double page holds the back page; the one before it goes
		GroupId gone = doublePages.get(doublePages.size() - 2).getId();
		book.removeGroup(gone, true);
		book.changeGroupId(doublePages.get(doublePages.size() - 1).getId(), gone);
		return true;
	}
}
