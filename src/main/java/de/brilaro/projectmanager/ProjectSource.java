package de.brilaro.projectmanager;

import de.brilaro.vfs.VirtualDataObject;

import std.datasource.DataSourcePool;

/**
 * Where a project of the older, VFS-based project managers lies: its folder (data) and the pool
 * its media are read from.
 */
public class ProjectSource {
    private final String mProjectId;
    private final VirtualDataObject mData;
    private final DataSourcePool mPool;

    public ProjectSource(String projectId, VirtualDataObject data, DataSourcePool pool) {
        mProjectId = projectId;
        mData = data;
        mPool = pool;
    }

    public String getProjectId() {
        return mProjectId;
    }

    /** The project's folder. */
    public VirtualDataObject getData() {
        return mData;
    }

    /** The pool the project's media are read from. */
    public DataSourcePool getPool() {
        return mPool;
    }
}
