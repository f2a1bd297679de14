package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;

/**
 * Books of the first design style generation name their style with a "V1:" prefix; the style of
 * the current generation has the same id without it.
 */
public class Migrate_SubstituteDesignStyles extends AbsBookMigration {

	static final String OLD_PREFIX = "V1:";

	@Override
	protected boolean migrate(ProjectDocumentBook book) {
		String ds = book.getDesignStyle();
		if (ds != null && ds.startsWith(OLD_PREFIX)) {
			book.setDesignStyle(ds.substring(OLD_PREFIX.length()));
			return true;
		}
		return false;
	}
}
