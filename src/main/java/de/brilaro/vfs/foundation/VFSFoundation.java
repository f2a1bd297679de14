package de.brilaro.vfs.foundation;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelta;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

/**
 * A virtual file system over a foundation DataSource, with an index (cache) of the entries seen,
 * each stamped with the delta token of the time it was read.
 */
public class VFSFoundation implements VirtualFileSystem {

    public interface DataSourceAction<T> {
        T run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException,
                DataSourceAccessDeniedException, DataSourceServiceException;
    }

    public static class Options {
        private final boolean mDestroyOnRefresh;
        private final boolean mAlwaysUpdateAsynchronously;

        public Options(boolean destroyOnRefresh, boolean alwaysUpdateAsynchronously) {
            mDestroyOnRefresh = destroyOnRefresh;
            mAlwaysUpdateAsynchronously = alwaysUpdateAsynchronously;
        }

        public boolean isDestroyOnRefresh() {
            return mDestroyOnRefresh;
        }

        public boolean isAlwaysUpdateAsynchronously() {
            return mAlwaysUpdateAsynchronously;
        }
    }

    /**
     * The index: entries by path and the delta tokens they were read under.
     */
    public static class Cache {
        private final Map<Path, DSEntry>     mEntries = new HashMap<>();
        private final Map<Path, Set<String>> mTokens  = new HashMap<>();

        public synchronized void putEntry(String deltaToken, DSEntry entry) {
            mEntries.put(entry.getPath(), entry);
            if (deltaToken != null) {
                mTokens.computeIfAbsent(entry.getPath(), p -> new HashSet<>()).add(deltaToken);
            }
        }

        public synchronized DSEntry get(Path path) {
            return mEntries.get(path);
        }

        public synchronized void delete(Path path) {
            mEntries.remove(path);
            mTokens.remove(path);
        }

        public synchronized Set<String> getDeltaTokens(Path path) {
            Set<String> t = mTokens.get(path);
            return t == null ? Collections.<String>emptySet() : new HashSet<>(t);
        }
    }

    private final String          mUID;
    private final DataSource      mDataSource;
    private final Options         mOptions;
    private final Cache           mCache   = new Cache();
    private final Map<Path, Lock> mLocks   = new HashMap<>();
    private final ExecutorService mAsync   = Executors.newSingleThreadExecutor();
    private       String          mDeltaToken;
    private       boolean         mDestroyed;

    public VFSFoundation(String uid, DataSource dataSource, Options options) {
        mUID = uid;
        mDataSource = dataSource;
        mOptions = options;
    }

    @Override
    public String getUID() {
        return mUID;
    }

    public Options getOptions() {
        return mOptions;
    }

    public Cache getCache() {
        return mCache;
    }

    public boolean hasDataSourceExtension(Class<?> extension) {
        return mDataSource.getExtension(extension) != null;
    }

    public Lock lock(Path path) {
        Lock l;
        synchronized (this) {
            l = mLocks.computeIfAbsent(path, p -> new ReentrantLock());
        }
        l.lock();
        return l;
    }

    public String getCurrentDeltaToken() {
        return getCurrentDeltaToken(false);
    }

    /**
     * @param refresh ask the data source for its current token instead of the last one known
     */
    public synchronized String getCurrentDeltaToken(boolean refresh) {
        DataSourceExtensionDelta delta = mDataSource.getExtension(DataSourceExtensionDelta.class);
        if (delta != null && (refresh || mDeltaToken == null)) {
            try {
                mDeltaToken = delta.getCurrentDeltaToken();
            } catch (DataSourceConnectionException | DataSourceAccessDeniedException | DataSourceServiceException e) {
                throw new FileSystemException(e.getMessage());
            }
        }
        return mDeltaToken;
    }

    /**
     * Runs an action against the data source after authenticating it for the entry; the data
     * source's failures become a FileSystemException.
     */
    public <T> T handleDataSourceAction(DSEntry entry, AuthenticationContext.Action action, DataSourceAction<T> run)
            throws FileSystemException {
        try {
            mDataSource.authenticate(new AuthenticationContext(entry, action));
            return run.run(mDataSource);
        } catch (DataSourceEntryNotFoundException | DataSourceConnectionException
                | DataSourceAccessDeniedException | DataSourceServiceException e) {
            FileSystemException fse = new FileSystemException(action + " " + entry.getPath() + ": " + e.getMessage());
            fse.initCause(e);
            throw fse;
        }
    }

    public <T> void handleDataSourceActionAsync(DSEntry entry, AuthenticationContext.Action action,
                                                DataSourceAction<T> run) {
        mAsync.execute(() -> {
            try {
                handleDataSourceAction(entry, action, run);
            } catch (FileSystemException e) {
                LoggerFactory.getLogger(VFSFoundation.class).warn("async {} failed", action, e);
            }
        });
    }

    /**
     * Reads an entry from the index, or else from the data source (and indexes it).
     */
    DSEntry resolve(final Path path) {
        DSEntry cached = mCache.get(path);
        if (cached != null) {
            return cached;
        }
        DSEntry e = handleDataSourceAction(new PathEntry(path), AuthenticationContext.Action.READ, ds -> ds.resolve(path));
        mCache.putEntry(getCurrentDeltaToken(), e);
        return e;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        checkDestroyed();
        DSEntry root = resolve(new Path());
        if (!(root instanceof DSContainer)) {
            throw new FileSystemException("root is no container");
        }
        return new VDOFndContainer(this, null, (DSContainer) root);
    }

    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        checkDestroyed();
        if (!mUID.equals(uri.getUID())) {
            throw new FileSystemException("not of this vfs: " + uri);
        }
        VirtualDataObject o = getRoot();
        for (String segment : uri.getPathSegments()) {
            if (segment.isEmpty()) {
                continue;
            }
            o = o.getChild(segment);
            if (o == null) {
                throw new FileSystemException("not found: " + uri);
            }
        }
        return o;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mAsync.shutdown();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    private void checkDestroyed() {
        if (mDestroyed) {
            throw new FileSystemException("already destroyed");
        }
    }

    /**
     * Stands for an entry not read yet, for authenticating its first read.
     */
    private static class PathEntry implements DSEntry {
        private final Path mPath;

        PathEntry(Path path) {
            mPath = path;
        }

        @Override
        public Path getPath() {
            return mPath;
        }

        @Override
        public String getDisplayName() {
            return mPath.isEmpty() ? "" : mPath.getName();
        }
    }
}
