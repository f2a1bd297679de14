package de.brilaro.cewe.project.mps2016;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.IOErr;
import std.None;
import std.Result;

/**
 * The 2016 formats: a "cwx2" archive is a zip of one project store (a folder with refs/ and the
 * store's objects), an "awiz" file is a store archive. The 2016 workspace itself already has the
 * current layout, so it holds no projects to convert.
 */
public class MPS_2016 implements CWWorkspace.CWWorkspaceMigration {

    /**
     * A zip whose entries hold a store's refs/ folder.
     */
    public static boolean isCWX2(File archive) {
        if (!archive.isFile()) {
            return false;
        }
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.getName().startsWith("refs/")) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public static boolean isAWIZ(File archive) {
        return archive.isFile() && archive.getName().toLowerCase(Locale.US).endsWith(".awiz");
    }

    /**
     * Unpacks the zip into dst; entries leaving dst are refused.
     */
    public static Result<None, IOErr> unzip(File archive, File dst) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(archive))) {
            String root = dst.getCanonicalPath() + File.separator;
            byte[] buf = new byte[64 * 1024];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File f = new File(dst, e.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside of the target: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    int r;
                    while ((r = zin.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                }
            }
            return Result.none();
        } catch (IOException e) {
            return Result.err(IOErr.fromException(e));
        }
    }

    @Override
    public boolean isWorkspaceImportNeeded(List<File> pathList) {
        return false;
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File archive) {
        return new ArrayList<>();
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> sourcePathList) {
        return new ArrayList<>();
    }
}
