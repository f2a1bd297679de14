package de.brilaro.cewe.resources.module;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.jdbc.ConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import std.Result;
import std.datasource.DSErr;

/**
 * Opens the resource set of the app: installs the resource database from its zip into
 * &lt;private dir&gt;/resources/db (checked by size and MD5), opens it as an H2 database and opens
 * the "cw" store in &lt;private dir&gt;/resources/cw, then builds the {@link CWResourcesFactory}.
 * The zip (named by its MD5) is expected in &lt;private dir&gt;/resources, where the download of
 * the resource set puts it.
 */
public class CWMResources extends CWModule {

    public static final String ID = CWMResources.class.getName();

    /**
     * The expected resource database: zip name, the database file inside, its MD5 and size, and
     * the zip's size (0: not checked).
     */
    public static class ResourceDatabase {
        private final String mZipFilename;
        private final String mFilename;
        private final String mMd5;
        private final long mSize;
        private final long mCompressedSize;

        public ResourceDatabase(String zipFilename, String filename, String md5, long size, long compressedSize) {
            mZipFilename = zipFilename;
            mFilename = filename;
            mMd5 = md5;
            mSize = size;
            mCompressedSize = compressedSize;
        }

        public String getFilename() {
            return mFilename;
        }

        /**
         * The database file in targetDir, unpacked from sourceDir's zip unless a file of the right
         * size and MD5 is already there.
         */
        public File install(File sourceDir, File targetDir) throws IOException {
            File db = new File(targetDir, mFilename);
            if (db.isFile() && db.length() == mSize && mMd5.equalsIgnoreCase(md5(db))) {
                return db;
            }
            File zip = new File(sourceDir, mZipFilename);
            if (!zip.isFile()) {
                throw new IOException("resource database " + zip + " is missing");
            }
            if (mCompressedSize > 0 && zip.length() != mCompressedSize) {
                throw new IOException("resource database " + zip + " has " + zip.length() + " bytes, expected "
                        + mCompressedSize);
            }
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IOException("cannot create " + targetDir);
            }
            File tmp = new File(targetDir, mFilename + ".part");
            boolean found = false;
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry e;
                while ((e = in.getNextEntry()) != null) {
                    if (!e.isDirectory() && new File(e.getName()).getName().equals(mFilename)) {
                        try (OutputStream out = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[64 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                        }
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                throw new IOException(zip + " holds no " + mFilename);
            }
            if (tmp.length() != mSize || !mMd5.equalsIgnoreCase(md5(tmp))) {
                tmp.delete();
                throw new IOException("resource database in " + zip + " does not match its size or MD5");
            }
            if (db.exists() && !db.delete()) {
                throw new IOException("cannot replace " + db);
            }
            if (!tmp.renameTo(db)) {
                throw new IOException("cannot move " + tmp + " to " + db);
            }
            return db;
        }

        /**
         * The JDBC URL of the installed database file (PageStore format, ".h2.db").
         */
        public String jdbcUrl(File db) {
            String path = db.getAbsolutePath();
            if (path.endsWith(".h2.db")) {
                path = path.substring(0, path.length() - ".h2.db".length());
            }
            return "jdbc:h2:file:" + path + ";MV_STORE=FALSE";
        }

        static String md5(File f) throws IOException {
            try (InputStream in = new FileInputStream(f)) {
                MessageDigest d = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    d.update(buf, 0, n);
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : d.digest()) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final ResourceDatabase mDatabase;
    private final DLCManager mDlcManager;
    private volatile CWResourcesFactory mFactory;

    public CWMResources(ResourceDatabase database, DLCManager dlcManager, ModuleDependency... dependencies) {
        super(ID, ModuleDependency.mergeVar(dependencies, new ModuleDependency(CWMConfiguration.ID)));
        mDatabase = database;
        mDlcManager = dlcManager;
    }

    public CWResourcesFactory getFactory() {
        return mFactory;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        CWMConfiguration config = mgr.getModule(CWMConfiguration.class);
        File dir = new File(config.getConfigurationAbstraction().getPrivateDirectory(), "resources");
        try {
            File db = mDatabase.install(dir, new File(dir, "db"));
            ConnectionPool pool = new ConnectionPool(mDatabase.jdbcUrl(db));
            Result<WIZDataSource, DSErr> store = WIZDataSource.createOrOpen("cw", new File(dir, "cw"));
            if (!store.isOk()) {
                throw new CriticalModuleException("cannot open the resource store in " + dir + ": " + store.getErr());
            }
            mFactory = new CWResourcesFactory(pool, store.get(), mDlcManager);
        } catch (CriticalModuleException e) {
            throw e;
        } catch (Exception e) {
            throw new CriticalModuleException("cannot open the resource set in " + dir, e);
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
        CWResourcesFactory f = mFactory;
        mFactory = null;
        if (f != null) {
            f.destroy();
        }
    }
}
