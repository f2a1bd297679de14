/*
 * Opens a project's local source, either a folder holding a "current" subfolder or a zip file, as
 * a data source transaction and runs one job against it for the importers. withSource opens the
 * source and runs the job inside a transaction. Any MigrationException from the job is turned into
 * a DSErr so it can leave the transaction. Any error is turned back into a MigrationException for
 * the caller. getProjectFilePath is a helper that jobs call to find the project file inside such a
 * transaction.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace.CWDetachedProjectRevision;
import de.brilaro.cewe.project.CWWorkspace.MigrationException;

import java.io.File;
import java.io.IOException;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

abstract class AbsCWX1Importer implements CWDetachedProjectRevision {
	private final AbsCWX1Project mProject;

	AbsCWX1Importer(AbsCWX1Project project) {
		mProject = project;
	}

	/**
	 * Both names are checked before either is chosen. project.ppm wins when both exist, and a
	 * failed existence check counts as absent, so two failed checks end in the exception.
	 */
	Path getProjectFilePath(DataSourceTransaction src) throws MigrationException {
		Path ppm = Path.create("project.ppm");
		Path prints = Path.create("prints.xml");

		Result<Boolean, DSErr> resExists = DS.exists(src, ppm);
		Result<Boolean, DSErr> resPrintsExists = DS.exists(src, prints);
		if (resExists.isOk() && resExists.get()) {
			// project.ppm exists
			return ppm;
		}
		if (resPrintsExists.isOk() && resPrintsExists.get()) {
			// prints.xml exists
			return prints;
		}
		throw new MigrationException("neither a project.ppm nor a prints.xml is available");

	}

	<E> E withSource(ExceptionalFunction<E, DataSourceTransaction, MigrationException> job) throws MigrationException {
		Optional<File> fileOpt = getProject().getLocalFile();
		// A project with no local file cannot be imported at all, whichever branch would follow.
		if (!fileOpt.isPresent()) {
			throw new MigrationException("there is no local source file present. This is not supported");
		}
		if (fileOpt.get().isDirectory()) {

			// local source: a folder, which contains a subfolder "current" with the project files
			Result<DataSource, DSErr> subRes = VFS.subDataSource(fileOpt.get().getName(), new File(fileOpt.get(), "current"));
			if (subRes.hasErr()) {
				throw new MigrationException("not able to get sub datasource", subRes.getErr().asException());
			}

			// MigrationException is checked and cannot leave the lambda, so it travels out as an
			// error result and is rethrown below with the original as cause.
			Result<E, DSErr> res = subRes.get().execute(DataSource.IsolationLevel.Default, src -> {
				try {
					return Result.ok(job.apply(src));
				} catch (MigrationException e) {
					return Result.err(DSErr.auto(e));

				}
			});

			if (res.hasErr()) {
				throw new MigrationException("failed to apply source job", res.getErr().asException());
			}

			return res.get();
		}
		// local source: a zip file

		try {
			// The zip is opened under the file's own name, and destroy in the finally releases it
			// whether the job succeeds, fails or throws.
			final DSZipFileRead src = new DSZipFileRead(fileOpt.get().getName(), fileOpt.get());
			try {
				Result<E, DSErr> res = src.execute(DataSource.IsolationLevel.Default, tx -> {
					try {
						return Result.ok(job.apply(tx));
					} catch (MigrationException e) {
						return Result.err(DSErr.auto(e));
					}
				});

				if (res.hasErr()) {
					throw new MigrationException("failed to apply source job", res.getErr().asException());
				}

				return res.get();
			} finally {
				src.destroy();
			}
		} catch (IOException e) {
			// Only IOExceptions from opening or reading the zip land here; the MigrationException
			// thrown for a failed job passes through unchanged.
			throw new MigrationException("not able to open zip: " + fileOpt.get(), e);
		}
	}

	public AbsCWX1Project getProject() {
		return mProject;
	}
}
