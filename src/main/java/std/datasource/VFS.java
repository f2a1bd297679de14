package std.datasource;

import java.io.File;

import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.ProviderLocalChildrenVFSUnix;
import std.datasource.implementations.VFSSubId;
import std.datasource.implementations.VFSSubPath;
import std.datasource.implementations.VFSUnix;

/**
 * The process-wide data sources: the local file system and the cache.
 */
public final class VFS {
    private static final Object LOCK = new Object();
    private static DataSource sDefault;
    private static DataSource sCache;

    private VFS() {
    }

    /**
     * @return the local file system ("local-fs")
     */
    public static DataSource getDefault() {
        synchronized (LOCK) {
            if (sDefault == null) {
                sDefault = new VFSUnix(new ProviderLocalChildrenVFSUnix());
            }
            return sDefault;
        }
    }

    /**
     * @return the cache ("cache"), a folder below java.io.tmpdir (the app's cache folder on
     * Android)
     */
    public static DataSource getCache() {
        synchronized (LOCK) {
            if (sCache == null) {
                File dir = new File(System.getProperty("java.io.tmpdir"), "vfs-cache");
                dir.mkdirs();
                sCache = folder("cache", dir);
            }
            return sCache;
        }
    }

    /**
     * @return the folder as a data source of the given id; its paths and ids are relative to the
     * folder
     */
    public static Result<DataSource, DSErr> subDataSource(String id, File root) {
        return Result.ok(folder(id, root));
    }

    /**
     * Ids (VFSSubId) and paths (VFSSubPath) of the folder, relative to it.
     */
    private static DataSource folder(String id, File root) {
        Path path = Path.fromFile(root);
        return new VFSSubPath(id, new VFSSubId(id, getDefault(), Id.create(VFSUnix.ID, path)), path);
    }

    /**
     * @return the id of the local file
     */
    public static Id wrap(File file) {
        return Id.create(VFSUnix.ID, Path.fromFile(file));
    }
}
