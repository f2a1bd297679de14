package de.brilaro.projectmanager;

import java.io.File;
import java.io.IOException;

import std.Result;
import std.datasource.DSErr;

/**
 * Opens workspaces.
 */
public final class Workspaces {
    private Workspaces() {
    }

    /**
     * Opens (and lays out, if new) the workspace kept in the folder: projects in wiz/{id} (each a
     * store repository), removal markers wiz/{id}.rm, tmp/ and the index files in index/.
     */
    public static Result<Workspace, DSErr> fromDirectory(File folder) {
        if (folder == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no workspace folder given"));
        }
        try {
            return Result.ok(new ImplBVNWorkspace(folder, "wiz"));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }
}
