/*
 * Loads projects stored as plain directories on disk. scanProjects looks at each immediate
 * subdirectory of a base directory. fromDir turns any subdirectory that holds a project.xml or an
 * .mcf file into a Project backed by a VFS subset data source rooted at that directory. A failure
 * for one directory is logged and skipped.
 */
package de.brilaro.cewe.ppm.importer;

import de.brilaro.projectmanager.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;

public class ProjectSourceLegacyFile {

    private ProjectSourceLegacyFile() {
        //just static tools at the moment
        throw new Panic();
    }


    /**
     * The transaction maps the directory into the virtual file system as a subset named "data". An
     * error result becomes an IOException, and the directory name becomes the project name.
     */
    public static Project fromDir(File dir) throws IOException {

        Result<DataSource, DSErr> dataSourceResult = VFS.getDefault().execute(DataSource.IsolationLevel.None, (DataSourceTransaction tx) -> {
            DSPathSubSet subset = tx.getAbstraction(DSPathSubSet.class).assertOk().get();
            return subset.subset("data", Path.fromFile(dir));
        });

        if (!dataSourceResult.isOk()) {
            throw new IOException(dataSourceResult.getErr().asException());
        }

        return Project.create(dir.getName(), dataSourceResult.get(), VFS.getCache());

    }

    public static List<Project> scanProjects(File baseDir) {
        ArrayList<Project> res = new ArrayList<>();
        File[] list = baseDir.listFiles();
        // listFiles gives null when baseDir is not a directory or cannot be read, and an empty
        // list is returned then.
        if (list == null) {
            return res;
        }
        for (File f : list) {
            if (!f.isDirectory()) {
                continue;
            }

            if (hasFile(f, "project.xml") || hasFileWithEnding(f, ".mcf")) {
                try {
                    res.add(ProjectSourceLegacyFile.fromDir(f));
                } catch (IOException e) {
                    LoggerFactory.getLogger(ProjectSourceLegacyFile.class).warn("failed to load legacy project: ", e);

                }
            }
        }

        return res;
    }

    private static boolean hasFileWithEnding(File dir, String ending) {
        File[] list = dir.listFiles();
        if (list == null) {
            return false;
        }
        for (File f : list) {
            // Only the file name is lowercased, so ending must be given in lowercase; "Photo.MCF"
            // matches ".mcf".
            if (f.isFile() && f.getName().toLowerCase().endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFile(File f, String filename) {
        return new File(f, filename).isFile();
    }
}
