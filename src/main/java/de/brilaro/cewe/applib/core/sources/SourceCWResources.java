package de.brilaro.cewe.applib.core.sources;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.CWResourcesFactory;

import std.Panic;
import std.datasource.DataSource;

/**
 * The app's resource store ("cw": images shipped with the resource set) as a source, so that
 * the ids of its images resolve; it is not offered to the user for picking.
 */
public class SourceCWResources extends BaseSource<DataSource> {
    public static final String ID = "SourceCWResources";
    private final CWResourcesFactory mFactory;

    public SourceCWResources(CWResourcesFactory factory) {
        super("cw", R.string.vfs_cwresources, R.drawable.vfs_onlineassets);
        mFactory = factory;
    }

    @Override
    protected DataSource createDataSource() {
        DataSource cw = mFactory.getVFSPool().getDataSource("cw").asNullable();
        if (cw == null) {
            throw new Panic("the resource set has no \"cw\" store");
        }
        return cw;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    @Override
    public int getPreferredLocation() {
        return 9;
    }
}
