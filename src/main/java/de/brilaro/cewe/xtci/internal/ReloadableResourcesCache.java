package de.brilaro.cewe.xtci.internal;

import std.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * On-disk record of resources fetched by URL (sitemap, address layouts, keyaccount logos): per key
 * and version the last-change date the server gave and, optionally, a value (e.g. the name of the
 * downloaded file in {@link #getDirectory()}). Changes are kept in memory until {@link #commit()}.
 */
public class ReloadableResourcesCache {

    private static final String INDEX = "reloadable-resources.properties";

    private final File mDirectory;
    private final Properties mEntries = new Properties();

    public ReloadableResourcesCache(File directory) {
        mDirectory = directory;
        File index = new File(directory, INDEX);
        if (index.isFile()) {
            try (InputStream in = new FileInputStream(index)) {
                mEntries.load(in);
            } catch (IOException e) {
                mEntries.clear();
            }
        }
    }

    /**
     * The folder holding the index and the downloaded files.
     */
    public File getDirectory() {
        return mDirectory;
    }

    /**
     * Forgets every entry; on disk after the next commit.
     */
    public synchronized void resetCache() {
        mEntries.clear();
    }

    public synchronized void commit() throws IOException {
        if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            throw new IOException("cannot create " + mDirectory);
        }
        File tmp = new File(mDirectory, INDEX + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            mEntries.store(out, null);
        }
        File index = new File(mDirectory, INDEX);
        if (!tmp.renameTo(index)) {
            index.delete();
            if (!tmp.renameTo(index)) {
                throw new IOException("cannot write " + index);
            }
        }
    }

    /**
     * The last-change date stored for key and version, or null when none is stored.
     */
    public synchronized Date getLastChangeDateFromCache(String key, int version) {
        String v = mEntries.getProperty(name(key, version) + ".date");
        if (v == null || v.isEmpty()) {
            return null;
        }
        return new Date(Long.parseLong(v));
    }

    /**
     * The value stored for key and version, or null.
     */
    public synchronized String getValueFromCache(String key, int version) {
        return mEntries.getProperty(name(key, version) + ".value");
    }

    /**
     * Stores the date (null removes it) and, when present, the value for key and version.
     */
    public synchronized void putLastChangeDateAndValueInCache(String key, Date lastChange, int version,
                                                              Optional<String> value) {
        String n = name(key, version);
        if (lastChange == null) {
            mEntries.remove(n + ".date");
        } else {
            mEntries.setProperty(n + ".date", Long.toString(lastChange.getTime()));
        }
        if (value != null && value.isPresent()) {
            mEntries.setProperty(n + ".value", value.get());
        }
    }

    private static String name(String key, int version) {
        return key + "_" + version;
    }
}
