package de.brilaro.vfs.foundation;

import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionRefresh;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDataMonitor;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelete;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.LoggerFactory;

/**
 * Base of the foundation objects wrapping a DSEntry. An object counts as destroyed once it, the
 * VFS or any ancestor is destroyed.
 */
abstract class VDOFnD implements VirtualDataObject,
        AbstractionDisplayName,
        OperationDelete,
        OperationDataMonitor,
        AbstractionRefresh {
    private volatile boolean       mDestroyed;
    private final DSEntry          mEntry;
    protected final VDOFndContainer mParent;
    protected final VFSFoundation   mVFS;
    protected final VFSURI          mURI;

    protected VDOFnD(VFSFoundation vfsFoundation, VDOFndContainer parent, DSEntry entry) {
        mEntry = entry;
        mParent = parent;
        mVFS = vfsFoundation;
        // The URI is fixed at construction from the entry path and is not updated by refresh.
        mURI = VFSURI.create(mVFS.getUID(), entry.getPath().toString());
    }

    public DSEntry getEntry() {
        return mEntry;
    }

    @Override
    public String getId() {
        //arch: fail blob
        checkDestroyed();

        return mEntry.getPath().getName();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        //arch: fail blob
        checkDestroyed();

        return mURI;
    }

    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        //arch: fail blob
        checkDestroyed();

        return mParent;
    }

    @Override
    public VFSFoundation getContext() {
        return mVFS;
    }

    @Override
    public void delete() throws FileSystemException {
        //arch: fail blob
        checkDestroyed();

        // Checked before locking, so an unsupported source fails without touching any state.
        if (!mVFS.hasDataSourceExtension(DataSourceExtensionDelete.class)) {
            throw new FileSystemException("delete not supported");
        }

        // TODO full check: what happens if e.g. http dies or got timeout
        Lock l = mVFS.lock(mEntry.getPath());
        try {
            // Destroyed first, so this instance stays unusable even if the remote delete fails.
            destroy(); // do the destroy before

            // first try to remove externally

            mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.DELETE, new VFSFoundation.DataSourceAction<Void>() {
                @Override
                public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                    // Because not-found is swallowed, deleting an entry that is already gone still
                    // removes it from the index.
                    try {
                        DataSourceExtensionDelete delete = dataSource.getExtension(DataSourceExtensionDelete.class);
                        delete.delete(mEntry.getPath());
                    } catch (DataSourceEntryNotFoundException e) {
                        // already gone, doesnt matter here
                    }
                    return null;
                }
            });

            // remove from index
            mVFS.getCache().delete(mEntry.getPath());

        } finally {
            l.unlock();
        }

    }

    @Override
    public VirtualDataObject refresh() throws FileSystemException {

        if (mVFS.hasDataSourceExtension(DataSourceExtensionDelta.class)) {

            return mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<VirtualDataObject>() {
                @Override
                public VirtualDataObject run(DataSource dataSource) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                    // refresh the data source token to receive fresh updates

                    String deltaTokenAfter = mVFS.getCurrentDeltaToken(true);
                    Set<String> known = mVFS.getCache().getDeltaTokens(mEntry.getPath());
                    if (known.size() == 0) {
                        // no delta token known for this path: fall back to a full refresh
                        return internalRefresh(dataSource, mVFS.getOptions().isDestroyOnRefresh());
                    }

                    // Each known token gets its own delta. A removal drops any earlier pending
                    // update of the same entry, so the later event for an entry wins.
                    for (String deltaTokenBefore : known) {
                        Set<Path> removed = new HashSet<Path>();
                        Map<Path, DSEntry> updated = new HashMap<Path, DSEntry>();

                        // refresh all deltatokens and apply modifications
                        DataSourceExtensionDelta.Delta deltaEntries = dataSource.getExtension(DataSourceExtensionDelta.class).getDelta(deltaTokenBefore);

                        for (int i = 0; i < deltaEntries.getEntries().size(); i++) {
                            try {
                                DataSourceExtensionDelta.DeltaEntry deltaEntry = deltaEntries.getEntries().get(i);
                                switch (deltaEntry.getEvent()) {
                                    case REMOVED:
                                        removed.add(deltaEntry.getPath());
                                        updated.remove(deltaEntry.getPath());
                                        break;
                                    case UPDATED:
                                        // if we have more than one update for the same object
                                        // the later one replaces the older ones
                                        updated.put(deltaEntry.getEntry().getPath(), deltaEntry.getEntry());
                                        break;
                                    default:
                                        // Only REMOVED and UPDATED are expected; any other event
                                        // aborts the refresh.
                                        throw new InternalError();
                                }
                            } catch (DataSourceEntryNotFoundException e) {
                                throw new InternalError("this should never happen", e);
                            }
                        }
                        for (Path vo : removed) {
                            // the removal of the current path will happen in the current refresh
                            mVFS.getCache().delete(vo);
                        }
                        for(DSEntry de:updated.values()) {
                            // put the updated entries into the cache and associate them with the token at that point in time
                            mVFS.getCache().delete(de.getPath());
                            mVFS.getCache().putEntry(deltaTokenAfter, de);
                        }
                    }

                    // we will do an explicit refresh on this path
                    // an we will let the internalRefresh invalidate and pull the delta token forward

                    if (VDOFnD.this instanceof VDOFndContainer) {
                        ((VDOFndContainer) VDOFnD.this).clearChildren();
                    }
                    // Children are cleared before the explicit refresh of this path, so none of
                    // the old child objects survive it.
                    return internalRefresh(dataSource, mVFS.getOptions().isDestroyOnRefresh());
                }
            });
        }

        return mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<VirtualDataObject>() {
            @Override
            public VirtualDataObject run(DataSource dataSource) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                return internalRefresh(dataSource, mVFS.getOptions().isDestroyOnRefresh());
            }
        });
    }

    /**
     * Resolves the entry again and returns a new object built from it. This instance stays usable
     * unless destroyAfterRefresh is set.
     */
    private VirtualDataObject internalRefresh(DataSource dataSource, boolean destroyAfterRefresh)
            throws DataSourceConnectionException, DataSourceAccessDeniedException,
            DataSourceServiceException {
        try {
            DSEntry dsEntry = dataSource.resolve(mEntry.getPath());

            // always update the cache - even if the current instance may be destroyed
            mVFS.getCache().delete(dsEntry.getPath()); // in case of a delete, it is no more contained
            // Stamped with the current token without forcing a refresh, unlike
            // getCurrentDeltaToken(true) in the delta path.
            mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(), dsEntry);

            if (this instanceof VDOFndContainer) {
                ((VDOFndContainer) this).clearChildren();
            }

            // Destroy happens after the cache update, so the cache is current even though this
            // object is then dead.
            if (destroyAfterRefresh) {
                destroy();
            }

            return convertEntry(mParent, dsEntry);
        } catch (DataSourceEntryNotFoundException e) {
            // the entry is gone, so refresh the parent instead

            if (mParent == null) {
                throw new InternalError("does not have a parent and cannot refresh myself - " +
                        "as a potential root");
            }

            return mParent.refresh();
        }
    }

    @Override
    public String getDisplayName() {
        //arch: fail blob
        checkDestroyed();

        return mEntry.getDisplayName();
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        // Destruction is inherited along the parent chain, so destroying a container ends all
        // objects below it.
        return mDestroyed || mVFS.isDestroyed() || (mParent != null && mParent.isDestroyed());
    }

    @Override
    public void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
        //arch: fail blob
        checkDestroyed();

        // TODO implement
    }

    @Override
    public void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
        //arch: fail blob
        checkDestroyed();

        // TODO implement
    }

    /**
     * FileSystemException is unchecked here, since this method declares no throws clause.
     */
    protected void checkDestroyed() {
        if (isDestroyed()) {
            throw new FileSystemException("already destroyed");
        }
    }

    protected void visitedCache(final DSEntry entry) {
        LoggerFactory.getLogger(getClass()).debug("from cache " + entry);
        // Background refresh runs only when the option is set, and only for containers whose
        // children are loaded.
        if (!mVFS.getOptions().isAlwaysUpdateAsynchronously()) {
            return;
        }
        if (entry instanceof DSContainerWithChildren) {
            mVFS.handleDataSourceActionAsync(entry,
                    AuthenticationContext.Action.READ,
                    new VFSFoundation.DataSourceAction<Void>() {
                        @Override
                        public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                            LoggerFactory.getLogger(getClass()).debug("triggering refresh of {}", entry.getPath());

                            // Runs on the async action thread to update the cache; this object
                            // stays usable and the refreshed object it returns is discarded.
                            internalRefresh(dataSource, false);


                            return null;
                        }
                    }
            );
        }
    }

    /**
     * A null entry is a caller error. The blob check comes first, so a type that is both DSBlob
     * and DSContainer becomes a file.
     */
    protected VirtualDataObject convertEntry(VDOFndContainer parent, DSEntry entry) {
        if (entry == null) {
            throw new RuntimeException("contract violation");
        }
        if (entry instanceof DSBlob) {
            return new VDOFndFile(parent, (DSBlob) entry);
        }
        if (entry instanceof DSContainer) {
            return new VDOFndContainer(mVFS, parent, (DSContainer) entry);
        }
        throw new FileSystemException("cannot convert " + entry);
    }
}
