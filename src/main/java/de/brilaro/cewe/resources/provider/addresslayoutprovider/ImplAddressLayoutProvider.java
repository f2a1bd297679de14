/*
 * Serves address layouts and field lists from an AddressLayout.Cache built over a data source and
 * base path, and refreshes that cache from a URL the XTCI service returns. Lookups pass the layout
 * type's id, the language and the platform id straight to the cache. Layout reads, cache clearing
 * and updates are synchronized on the provider, while getFields is not.
 */
package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.AddressLayout;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.net.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class ImplAddressLayoutProvider implements AddressLayoutProvider {
    public static final Id DEFAULT_BASE_PATH = Id.create("cw", "address_layouts");

    AddressLayout.Cache mLayoutCache;

    public ImplAddressLayoutProvider(final DataSource dataSource, final Id basePath) {
        mLayoutCache = new AddressLayout.Cache(dataSource, basePath);
    }


    @Override
    public synchronized Layout getAddressLayout(LayoutType type, String language, final @Nullable int windowsPhonePlatformId)
            throws IOException, InterruptedException {
        return mLayoutCache.getLayout(type.getLayoutId(), language, windowsPhonePlatformId);
    }

    @Override
    public Field.Fields getFields(final String language, @Nullable final int windowsPhonePlatformId) throws IOException, InterruptedException {
        return mLayoutCache.loadFields(language, windowsPhonePlatformId);
    }

    @Override
    public synchronized void clearInMemoryCache() {
        mLayoutCache.clear();
    }

    @Override
    public synchronized void updateFromXTCI(final XTCIService xtciService) throws InterruptedException, IOException {
        // The on-disk timestamp goes in a one-element array so the service call can overwrite it;
        // whatever tsKeeper[0] holds after that call is what streamZIPToDisk is given.
        long tsKeeper[] = {mLayoutCache.getOnDiskTimestamp()};
        try {
            String url = xtciService.getAddressLayoutsUrl(tsKeeper);
            // A null URL means nothing is downloaded and the cache stays as it is.
            if (null != url) {
                // download the contents
                final HTTPClient httpClient = new HTTPClient();
                final InputStream in = httpClient.streamGet(new URL(url));
                if (null != in) {
                    try {
                        mLayoutCache.streamZIPToDisk(in, tsKeeper[0]);
                    } finally {
                        // The download stream is closed even when writing the ZIP to disk throws.
                        in.close();
                    }
                }
            }
        } catch (XTCIException e) {
            // Both XTCI exception types are rethrown as IOException, so callers only see the
            // exceptions the interface declares.
            throw new IOException(e);
        } catch (XTCIServiceException e) {
            throw new IOException(e);
        }
    }
}
