package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * A CWX1 project: either a folder holding "current/" (its backups under current/data/backups and
 * current/extra/backups/*.zip) or a zip of such a current state (backups under data/backups).
 * Revision names: the backup names, then {@value #LATEST} for the current state.
 */
class CWX1Project extends AbsCWX1Project {

    CWX1Project(File projectDir) {
        super(projectDir);
    }

    @Override
    public List<String> getRevisions() {
        File dir = getProjectDir();
        if (!dir.isDirectory()) {
            List<String> zip = getRevisionsFromZip("data", "backups");
            // the zip lists LATEST first; revisions go oldest first
            if (zip.remove(LATEST)) {
                zip.add(LATEST);
            }
            return zip;
        }
        List<String> names = new ArrayList<>();
        File v2 = new File(dir, "current/extra/backups");
        String[] zips = v2.list();
        if (zips != null) {
            java.util.Arrays.sort(zips);
            for (String z : zips) {
                if (z.endsWith(".zip")) {
                    names.add(z);
                }
            }
        }
        // list() sorts the V1 backups by time and appends LATEST; without backups only LATEST
        File v1 = new File(dir, "current/data/backups");
        if (v1.isDirectory()) {
            names.addAll(list(v1));
        } else {
            names.add(LATEST);
        }
        return names;
    }

    @Override
    public Optional<CWWorkspace.CWDetachedProjectRevision> getRevision(String revisionName) {
        try {
            if (LATEST.equals(revisionName)) {
                return Optional.some(new CWX1ImporterLatest(this));
            }
            if (revisionName.endsWith(".zip")) {
                return Optional.some(new CWX1ImportFromBackupV2(this, revisionName));
            }
            return Optional.some(new CWX1ImportFromBackupV1(this, revisionName));
        } catch (CWWorkspace.MigrationException | RuntimeException e) {
            LoggerFactory.getLogger(getClass()).warn("cannot read revision {} of {}", revisionName, getProjectDir(), e);
            return Optional.none();
        }
    }

    @Override
    public String toString() {
        return "CWX1Project(" + getProjectDir() + ")";
    }
}
