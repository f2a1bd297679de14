package de.brilaro.cewe.applib.core.sources;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

/**
 * The designs, cliparts and backgrounds of the online-assets server as a photo source.
 */
public class SourceOnlineAssets extends BaseSource<DataSourceOnlineAssets> {
    public static final String ID = "SourceOnlineAssets";
    private final CWClient mClient;
    private String mProductType;
    private String mCategoryId;

    public SourceOnlineAssets(CWClient client) {
        super(DataSourceOnlineAssets.ID, R.string.vfs_onlineassets, R.drawable.vfs_onlineassets);
        mClient = client;
    }

    @Override
    protected DataSourceOnlineAssets createDataSource() {
        DataSourceOnlineAssets ds = new DataSourceOnlineAssets(mClient);
        if (mProductType != null) {
            ds.setProductType(mProductType);
        }
        if (mCategoryId != null) {
            ds.setCategoryId(mCategoryId);
        }
        return ds;
    }

    /**
     * The product type whose assets are listed.
     */
    public void setProductType(String productType) {
        mProductType = productType;
        getDataSource().setProductType(productType);
    }

    /**
     * The asset category that is listed.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        getDataSource().setCategoryId(categoryId);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    @Override
    public int getPreferredLocation() {
        return 8;
    }
}
