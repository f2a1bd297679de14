package de.brilaro.projectmanager.legacy;

import de.brilaro.projectmanager.ProjectSource;

/**
 * A project opened by one of the older, VFS-based project managers
 * ({@link de.brilaro.cewe.cart.internal.AbstractXTCIProjectManager}): its source and its document
 * in memory; {@link #save()} writes the document back through the manager.
 */
public class Project<T> {

    /**
     * Writes a project's document into its source.
     */
    public interface Persister {
        void persist(ProjectSource source, Object document) throws Exception;
    }

    private final ProjectSource mSource;
    private final Persister mPersister;
    private final T mData;

    public Project(ProjectSource source, T data, Persister persister) {
        mSource = source;
        mData = data;
        mPersister = persister;
    }

    public String getId() {
        return mSource.getProjectId();
    }

    public T getData() {
        return mData;
    }

    public ProjectSource getProjectSource() {
        return mSource;
    }

    public void save() throws Exception {
        mPersister.persist(mSource, mData);
    }
}
