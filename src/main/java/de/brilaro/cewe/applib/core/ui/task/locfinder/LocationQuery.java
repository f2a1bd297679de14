package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A store search at the ordering service: the stores (or only those with a printer on site) within
 * {@link #RADIUS_KM} of a position, nearest first as the service sends them.
 */
public final class LocationQuery {
    /** how far around the position stores are searched */
    static final double RADIUS_KM = 50;

    private final CWCXTCIService mConfig;
    private final boolean mOnlyPrinters;

    private LocationQuery(CWCXTCIService config, boolean onlyPrinters) {
        mConfig = config;
        mOnlyPrinters = onlyPrinters;
    }

    /**
     * Stores to order at.
     */
    public static LocationQuery queryStores(CWCXTCIService config) {
        return new LocationQuery(config, false);
    }

    /**
     * Stores with a photo printer on site (instant prints).
     */
    public static LocationQuery queryPrinters(CWCXTCIService config) {
        return new LocationQuery(config, true);
    }

    public boolean isOnlyPrinters() {
        return mOnlyPrinters;
    }

    /**
     * Asks the ordering service; blocks.
     */
    public List<StoreLocation> execute(double latitude, double longitude) throws XTCIException {
        LocationListResponse r = new XTCIImpl().getLocations(mConfig.getXTCIServerData(), mConfig.getXTCIClientData(), latitude, longitude, RADIUS_KM, false,
                mOnlyPrinters);
        if (r == null || r.getContent() == null || r.getContent().getLocations() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(r.getContent().getLocations());
    }
}
