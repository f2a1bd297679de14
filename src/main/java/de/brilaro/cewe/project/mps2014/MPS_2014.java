package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * Scanner of the 2014 app's workspace: a folder of projects, each a folder holding "current/" or
 * a ".cwx" zip of the current state.
 */
public class MPS_2014 implements CWWorkspace.CWWorkspaceMigration {
    static final String ARCHIVE_SUFFIX = ".cwx";

    static boolean isProject(File f) {
        if (f.isDirectory()) {
            return new File(f, "current").isDirectory();
        }
        return f.isFile() && f.getName().toLowerCase(java.util.Locale.US).endsWith(ARCHIVE_SUFFIX);
    }

    @Override
    public boolean isWorkspaceImportNeeded(List<File> pathList) {
        return !scanPaths(pathList).isEmpty();
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File archive) {
        List<CWWorkspace.CWDetachedProject> l = new ArrayList<>();
        if (isProject(archive)) {
            l.add(new CWX1Project(archive));
        }
        return l;
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> sourcePathList) {
        List<CWWorkspace.CWDetachedProject> l = new ArrayList<>();
        for (File dir : sourcePathList) {
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            java.util.Arrays.sort(children);
            for (File c : children) {
                if (isProject(c)) {
                    l.add(new CWX1Project(c));
                }
            }
        }
        return l;
    }

    /**
     * The bytes of all regular files below f (f itself if it is a file).
     */
    public static long countBytes(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long n = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                n += countBytes(c);
            }
        }
        return n;
    }

    /**
     * Copies the tree below srcRoot to the same relative paths below dstRoot, leaving out every
     * "backups" folder; the bytes copied.
     */
    static Result<Long, DSErr> copyRecursiveWithoutBackups(DataSourceTransaction src, Path srcRoot, DataSourceTransaction dst, Path dstRoot) {
        Result<List<DTO>, DSErr> list = DS.list(src, srcRoot);
        if (list.hasErr()) {
            return Result.castErr(list);
        }
        long total = 0;
        for (DTO cur : list.get()) {
            Path curPath = cur.get(DTPath.class, null);
            if (curPath == null || curPath.getName().equals("backups")) {
                continue;
            }
            Path curDst = Path.merge(dstRoot, curPath.relativeTo(srcRoot));
            Result<Long, DSErr> r;
            if (cur.get(DTEntryType.class, null) == DTEntryType.EntryType.Directory) {
                r = copyRecursiveWithoutBackups(src, curPath, dst, curDst);
            } else {
                r = DS.copyBlob(src, curPath, dst, curDst);
            }
            if (r.hasErr()) {
                return r;
            }
            total += r.get();
        }
        return Result.ok(total);
    }
}
