package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.internal.ImplTranslationProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.ImplAddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ImplConstructionManuals;
import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Builds the providers over an opened resource set: the connection pool of the resource database
 * and the "cw" store. One connection is held for the providers that keep prepared statements;
 * destroy() gives it back.
 */
public class CWResourcesFactory implements CWResources {

    private final ConnectionPool mPool;
    private final WIZDataSource mStore;
    private final DataSourcePool mVfsPool;
    private final Connection mConnection;
    private final ImplArticleProvider mArticleProvider;
    private final ImplConstructionManuals mConstructionManuals;
    private final ImplTranslationProvider mTranslations;
    private final ImplAddressLayoutProvider mAddressLayouts;
    private volatile DLCManager mDlcManager;
    private volatile Locale mLocale = Locale.getDefault();
    private volatile String mVersion;
    private volatile String mResId;

    public CWResourcesFactory(ConnectionPool pool, WIZDataSource store, DLCManager dlcManager) throws SQLException {
        mPool = pool;
        mStore = store;
        mVfsPool = DataSourcePool.create(store);
        mConnection = pool.getConnection();
        mArticleProvider = new ImplArticleProvider(pool, mVfsPool);
        mConstructionManuals = new ImplConstructionManuals(this, mConnection, mVfsPool);
        mTranslations = new ImplTranslationProvider(mConnection);
        mAddressLayouts = new ImplAddressLayoutProvider(store, Id.create("cw", "address_layouts"));
        mDlcManager = dlcManager;
    }

    /**
     * An id of the "cw" store's raw resources (images shipped with the resource set).
     */
    public static Id getRAWResource(String name) {
        return Id.create("cw", "raw", name);
    }

    /**
     * Sets the version and resource id the app runs with and the locale texts and countries are
     * resolved for.
     */
    public void customize(String version, String resId, Locale locale) {
        mVersion = version;
        mResId = resId;
        if (locale != null) {
            mLocale = locale;
        }
    }

    public String getVersion() {
        return mVersion;
    }

    public String getResId() {
        return mResId;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    private final BackgroundProvider mBackgroundProvider = new BackgroundProvider();

    /** The plain colour backgrounds offered for pages and text areas. */
    public BackgroundProvider getBackgroundProvider() {
        return mBackgroundProvider;
    }

    @Override
    public ArticleProvider getArticleProvider() {
        return mArticleProvider;
    }

    @Override
    public ServiceProvider getServiceProvider() {
        return mArticleProvider;
    }

    @Override
    public StyleProvider getStyleProvider() {
        return mArticleProvider;
    }

    @Override
    public LayoutProvider getLayoutProvider() {
        return mArticleProvider;
    }

    @Override
    public AddressLayoutProvider getAddressLayoutProvider() {
        return mAddressLayouts;
    }

    @Override
    public ConstructionManualsProvider getConstructionManualsProvider() {
        return mConstructionManuals;
    }

    @Override
    public TranslationProvider getTranslationProvider() {
        return mTranslations;
    }

    @Override
    public ConnectionPool getConnectionPool() {
        return mPool;
    }

    @Override
    public WIZDataSource getResources() {
        return mStore;
    }

    @Override
    public DataSourcePool getVFSPool() {
        return mVfsPool;
    }

    @Override
    public DLCManager getDlcManager() {
        return mDlcManager;
    }

    @Override
    public void setDlcManager(DLCManager dlcManager) {
        mDlcManager = dlcManager;
    }

    /**
     * Gives the held connection back to the pool.
     */
    public void destroy() {
        try {
            mConnection.close();
        } catch (SQLException e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("cannot close resource connection", e);
        }
    }
}
