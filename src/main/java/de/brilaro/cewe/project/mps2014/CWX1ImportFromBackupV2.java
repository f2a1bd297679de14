/*
 * Restores a project from a backup that is itself a zip file under current/extra/backups in the
 * project folder. Title, type, articles, version and last-modified time are parsed from that zip
 * once, at construction. insert first writes the latest project state to the destination. It then
 * replays the backup's extra and data trees onto the destination root, so both copies go into the
 * same destination transaction.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace.MigrationException;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles.CWArticles;

import java.io.File;
import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

class CWX1ImportFromBackupV2 extends AbsCWX1Importer {
	private final CWX1ImporterLatest mLatest;
	private final File mLocalBackupZip;
	private final CWX1Info mInfo;

	CWX1ImportFromBackupV2(AbsCWX1Project project, String backupName) throws MigrationException {
		super(project);
		mLatest = new CWX1ImporterLatest(project);
		// AbsCWX1Project.getLocalFile always holds the project dir, so get() succeeds; the path
		// expects the folder layout rather than a zip.
		mLocalBackupZip = new File(project.getLocalFile().get(), "current/extra/backups/" + backupName);

		try {
			DSZipFileRead dst = new DSZipFileRead(backupName, mLocalBackupZip);
			try {
				// The zip stays open only while parsing, and destroy in the finally closes it even
				// when parsing throws.
				mInfo = CWX1Info.parse(dst);
			} finally {
				dst.destroy();
			}
		} catch (IOException e) {
			// The IOException is not attached as cause, so only the zip's path reaches the caller.
			throw new MigrationException("local backup zip is corrupted " + mLocalBackupZip);
		}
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
	public void insert(DataSourceTransaction dst) throws Exception, MigrationException {
		final DataSourceTransaction theDst = dst;
		withSource(src -> {
			// Runs inside the outer withSource job; mLatest opens the project source again for its
			// own copy.
			mLatest.insert(theDst);
			try {
				Path extra = Path.create("extra");
				Path data = Path.create("data");
				final DSZipFileRead zipfile = new DSZipFileRead(mLocalBackupZip.getName(), mLocalBackupZip);
				try {
					// The backup zip gets its own transaction. Failures inside it become DSErr
					// values and are rethrown as a MigrationException after execute returns.
					Result<None, DSErr> res = zipfile.execute(DataSource.IsolationLevel.Default, zsrc -> {
						try {
							Result<Long, DSErr> srcBytesRes = MPS_2014.copyRecursiveWithoutBackups(zsrc, extra, theDst, Path.getRoot());
							if (srcBytesRes.hasErr()) {
								throw new MigrationException("failed to copy extra", srcBytesRes.getErr().asException());
							}

							// Runs only after extra copied without error, so a failure on extra
							// leaves data untouched.
							srcBytesRes = MPS_2014.copyRecursiveWithoutBackups(zsrc, data, theDst, Path.getRoot());
							if (srcBytesRes.hasErr()) {
								throw new MigrationException("failed to copy data", srcBytesRes.getErr().asException());
							}

							return Result.none();
						} catch (Exception e) {
							return Result.err(DSErr.auto(e));
						}
					});

					if (res.hasErr()) {
						throw new MigrationException("failed to replay backup from zip", res.getErr().asException());
					}

				} finally {
					zipfile.destroy();
				}

			} catch (IOException e) {
				// An IOException from opening the zip becomes a MigrationException, which
				// withSource carries out of its transaction as an error.
				throw new MigrationException(e);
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
