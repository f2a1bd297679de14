package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * A project of the 2.x app: a folder (or zip) with project.xml and the product's *.mcf file; its
 * revisions/ folder is not imported, so the only revision is the current state.
 */
class MCFProject implements CWWorkspace.CWDetachedProject {
    static final String CURRENT = "current";
    private final File mFile;

    MCFProject(File file) {
        mFile = file;
    }

    @Override
    public List<String> getRevisions() {
        List<String> l = new ArrayList<>();
        l.add(CURRENT);
        return l;
    }

    @Override
    public Optional<CWWorkspace.CWDetachedProjectRevision> getRevision(String revisionName) {
        if (!CURRENT.equals(revisionName)) {
            return Optional.none();
        }
        try {
            return Optional.some(new MCFImporter(this));
        } catch (CWWorkspace.MigrationException | RuntimeException e) {
            LoggerFactory.getLogger(getClass()).warn("cannot read project {}", mFile, e);
            return Optional.none();
        }
    }

    @Override
    public Optional<File> getLocalFile() {
        return Optional.some(mFile);
    }

    @Override
    public Optional<Long> estimateBytes() {
        return Optional.some(MPS_2x.countBytes(mFile));
    }

    @Override
    public String toString() {
        return "MCFProject(" + mFile + ")";
    }
}
