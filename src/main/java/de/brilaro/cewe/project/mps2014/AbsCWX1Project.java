/*
 * Describes a project stored on disk and lists the revisions it can be restored from. Revisions
 * come either from entries inside a zip or from backup file names in a folder. Backup names carry
 * a numeric first field before "_", and the string "latest" marks the current state in both
 * listings.
 */
package de.brilaro.cewe.project.mps2014;

import com.j256.ormlite.logger.LoggerFactory;

import de.brilaro.cewe.project.CWWorkspace.CWDetachedProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DSZipFileRead;

abstract class AbsCWX1Project implements CWDetachedProject {
	static final String LATEST = "latest";
	private final static String SEP = Pattern.quote("_");
	private final File mProjectDir;

	public AbsCWX1Project(File projectDir) {
		mProjectDir = projectDir;
	}

	@Override
	public Optional<Long> estimateBytes() {
		return Optional.some(MPS_2014.countBytes(mProjectDir));
	}

	/**
	 * Puts LATEST first whenever the zip's root lists anything, then adds the last segment of each
	 * entry under the prefix path. Listing failures are skipped silently, and an IOException is
	 * only logged, so the caller gets whatever was collected, possibly nothing.
	 */
	List<String> getRevisionsFromZip(String... prefix) {
		List<String> res = new ArrayList<>();
		try {
			DSZipFileRead src = new DSZipFileRead(getProjectDir().getName(), getProjectDir());
			try {
				Result<List<DTO>, DSErr> listRes = DS.list(src, Id.createEmpty(src.getId()));
				if (listRes.isOk() && listRes.get().size() > 0) {
					res.add(LATEST);
				}
				listRes = DS.list(src, Id.create(src.getId(), prefix));
				if (listRes.isOk()) {
					for (DTO dto : listRes.get()) {
						Result<Id, DSErr> idRes = dto.get(DTId.class);
						if (idRes.isOk()) {
							res.add(idRes.get().getLastSegment());
						}
					}
				}
			} finally {
				src.destroy();
			}
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).error("Error getting revisions for project: " + getProjectDir().getName());
		}
		return res;
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.some(mProjectDir);
	}

	public File getProjectDir() {
		return mProjectDir;
	}

	List<String> list(File parent) {
		List<String> names = new ArrayList<String>();
		String[] fileNames = parent.list();
		// parent.list() gives null when parent is not a readable directory; the empty list is
		// returned then, without LATEST.
		if (fileNames == null) {
			return names;
		}
		for (String name : fileNames) {
			// split drops trailing empty fields, so "123_" yields one field and is skipped, while
			// "123_x" is kept.
			String[] fields = name.split(SEP);
			if (fields.length >= 2) {
				names.add(name);
			}
		}

		// Sorts numerically on the first field: "20_b" and "3_a" become "3_a", "20_b", and
		// "latest" is appended after them. A non-numeric first field makes parseLong throw
		// NumberFormatException out of the sort.
		Collections.sort(names, (o1, o2) -> {
			String[] mods1 = o1.split(SEP);
			String[] mods2 = o2.split(SEP);
			long modi1 = Long.parseLong(mods1[0]);
			long modi2 = Long.parseLong(mods2[0]);
			return Lang.compare(modi1, modi2);
		});

		// append a marker for the current (latest) state
		names.add(LATEST);

		return names;
	}
}
