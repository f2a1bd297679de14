package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.core.jdbc.ConnectionPool;

import java.util.Locale;

import std.datasource.DataSourcePool;

/**
 * The resource set of the app: the resource database (articles, prices, layouts, translations)
 * and the "cw" store holding the XML, image and font blobs, with the providers that read them.
 */
public interface CWResources {

    ArticleProvider getArticleProvider();

    ServiceProvider getServiceProvider();

    StyleProvider getStyleProvider();

    LayoutProvider getLayoutProvider();

    AddressLayoutProvider getAddressLayoutProvider();

    ConstructionManualsProvider getConstructionManualsProvider();

    TranslationProvider getTranslationProvider();

    ConnectionPool getConnectionPool();

    /**
     * The "cw" store.
     */
    WIZDataSource getResources();

    /**
     * The data sources resource ids are resolved in (the "cw" store among them).
     */
    DataSourcePool getVFSPool();

    /**
     * The locale the resources were customized for.
     */
    Locale getLocale();

    DLCManager getDlcManager();

    void setDlcManager(DLCManager dlcManager);
}
