package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scanner of the 2.x app's workspace: each project is a folder holding project.xml or a *.mcf
 * file, or a ".mcfx" zip of such a folder.
 */
public class MPS_2x implements CWWorkspace.CWWorkspaceMigration {

    static boolean isProject(File f) {
        if (f.isDirectory()) {
            if (new File(f, "project.xml").isFile()) {
                return true;
            }
            String[] names = f.list();
            if (names != null) {
                for (String n : names) {
                    if (n.toLowerCase(Locale.US).endsWith(".mcf")) {
                        return true;
                    }
                }
            }
            return false;
        }
        return f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".mcfx");
    }

    static long countBytes(File f) {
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

    @Override
    public boolean isWorkspaceImportNeeded(List<File> pathList) {
        return !scanPaths(pathList).isEmpty();
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File archive) {
        List<CWWorkspace.CWDetachedProject> l = new ArrayList<>();
        if (isProject(archive)) {
            l.add(new MCFProject(archive));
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
                    l.add(new MCFProject(c));
                }
            }
        }
        return l;
    }
}
