/*
 * Restores a project from one backup blob stored in the source under data/backups. Type, title,
 * articles and version come from the latest state; only the last-modified time comes from the
 * backup name. insert first copies the whole latest state to the destination, then copies the
 * backup blob to the project file's path.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace.MigrationException;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles.CWArticles;

import java.util.regex.Pattern;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * expects backup names in the form: [lastModified]_[...]
 */
class CWX1ImportFromBackupV1 extends AbsCWX1Importer {
	private final CWX1ImporterLatest mLatest;
	private final Path mProjectBackup;
	private final Path mDst;
	private final long mLastMod;

	CWX1ImportFromBackupV1(AbsCWX1Project project, String backup) throws MigrationException {
		super(project);
		this.mLatest = new CWX1ImporterLatest(project);
		mProjectBackup = Path.create("data", "backups", backup);
		// The project file, project.ppm or prints.xml, is resolved once here, so a source with
		// neither fails construction rather than insert.
		mDst = withSource(src -> getProjectFilePath(src));
		String[] fields = mProjectBackup.getName().split(Pattern.quote("_"));
		if (fields.length < 2) {
			throw new MigrationException("unsupported id " + mProjectBackup);
		}
		// For backup "123_abc" the first field gives 123; a non-numeric first field throws
		// NumberFormatException.
		mLastMod = Long.parseLong(fields[0]);
	}

	/**
	 * Returns the model kind of the imported project
	 *
	 * @return the model kind
	 */
	@Override
	public PhotoworldProjectType getProjectModelKind() {
		return mLatest.getProjectModelKind();
	}

	/**
	 * Returns the user given name.
	 *
	 * @return the user given name.
	 */
	@Override
	public String getDisplayName() {
		return mLatest.getDisplayName();
	}

	/**
	 * Returns the detected articles
	 *
	 * @return the detected articles
	 */
	@Override
	public CWArticles getArticles() {
		return mLatest.getArticles();
	}


	@Override
	public void insert(DataSourceTransaction dst) throws Exception, MigrationException {

		// The latest state is inserted before the blob is copied, so the blob is the last thing
		// written to mDst.
		mLatest.insert(dst);

		withSource(src -> {
			// Copies data/backups/<backup> from the source to mDst in dst; the copied byte count
			// is ignored and only an error aborts.
			Result<Long, DSErr> copyRes = DS.copyBlob(src, mProjectBackup, dst, mDst);
			if (copyRes.hasErr()) {
				throw new MigrationException("failed to restore " + mProjectBackup + " from backup", copyRes.getErr().asException());
			}
			return None.NIL;
		});
	}

	@Override
	public long getVersion() {
		return mLatest.getVersion();
	}

	@Override
	public long getLastModified() {
		return mLastMod;
	}

}
