/*
 * Imports the current state of a project. Its metadata is parsed from the local source once, in
 * the constructor, and every metadata getter answers from that parsed info without reopening the
 * source. insert copies the source's extra and data trees to the destination root.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace.MigrationException;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles.CWArticles;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

class CWX1ImporterLatest extends AbsCWX1Importer {
	private final CWX1Info mInfo;

	CWX1ImporterLatest(AbsCWX1Project project) throws MigrationException {
		super(project);
		// A source that cannot be opened or parsed ends construction with a MigrationException, so
		// no importer exists for it.
		mInfo = withSource(src -> CWX1Info.parse(src));

	}

	/**
	 * Returns the model kind of the imported project
	 *
	 * @return the model kind
	 */
	@Override
	public PhotoworldProjectType getProjectModelKind() {
		return mInfo.getType();
	}

	/**
	 * Returns the user given name.
	 *
	 * @return the user given name.
	 */
	@Override
	public String getDisplayName() {
		return mInfo.getTitle();
	}

	/**
	 * Returns the detected articles
	 *
	 * @return the detected articles
	 */
	@Override
	public CWArticles getArticles() {
		return mInfo.getArticles();
	}

	@Override
	public void insert(DataSourceTransaction dst) throws MigrationException {
		withSource(src -> {
			Path extra = Path.create("extra");
			Path data = Path.create("data");
			// Both trees are copied under the destination root; the byte count is only checked for
			// errors.
			Result<Long, DSErr> srcBytesRes = MPS_2014.copyRecursiveWithoutBackups(src, extra, dst, Path.getRoot());
			if (srcBytesRes.hasErr()) {
				throw new MigrationException("failed to copy extra", srcBytesRes.getErr().asException());
			}

			// Runs only if extra copied without error, so a failure there leaves data uncopied.
			srcBytesRes = MPS_2014.copyRecursiveWithoutBackups(src, data, dst, Path.getRoot());
			if (srcBytesRes.hasErr()) {
				throw new MigrationException("failed to copy data", srcBytesRes.getErr().asException());
			}

			return None.NIL;
		});
	}

	@Override
	public long getVersion() {
		return mInfo.getVersion();
	}

	@Override
	public long getLastModified() {
		return mInfo.getLastModified();
	}
}
