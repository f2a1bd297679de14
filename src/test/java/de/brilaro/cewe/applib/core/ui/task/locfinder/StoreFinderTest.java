package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.XTCIStandIn;

/**
 * The store finder's list against the ordering stand-in: stores near a position, stores with a printer, and
 * stores near a place chosen from the place proposals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreFinderTest {

    private XTCIStandIn mServer;
    private CWCXTCIService mConfig;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new XTCIStandIn();
        mContext = RuntimeEnvironment.getApplication();
        mConfig = new CWCXTCIService(TypedMap.copy(TypedMap.loadOrCreate(new File(XTCIStandIn.tempDir(), "config.properties"))));
        mConfig.setXTCIServerData(XTCIServerData.create(mServer.controlUrl(), new URL(mServer.controlUrl() + "/dtd")));
        mConfig.setKeyaccount(4711);
        mConfig.setClientId(12);
        mConfig.setClientName("test client");
        mConfig.setClientVersion("1.0");
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String name(AdapterLocationSearch adapter, int i) {
        return adapter.getItem(i).getStoreLocation().getName().getValue();
    }

    /** Around a position the stores within reach come nearest first; the printer search leaves out stores without one. */
    @Test
    public void storesNearAPositionComeNearestFirst() throws Exception {
        AdapterLocationSearch adapter = new AdapterLocationSearch(mContext, Locale.GERMANY);
        adapter.search(LocationQuery.queryStores(mConfig), new LatLng(53.16, 8.22));
        waitFor(adapter::hasFirstRequestFinished);
        assertEquals(3, adapter.getCount());
        assertEquals("Fotoshop Nord", name(adapter, 0));
        assertEquals("Fotoshop Mitte", name(adapter, 1));
        assertEquals("Fotoshop am Hafen", name(adapter, 2));

        AdapterLocationSearch printers = new AdapterLocationSearch(mContext, Locale.GERMANY);
        printers.search(LocationQuery.queryPrinters(mConfig), new LatLng(53.16, 8.22));
        waitFor(printers::hasFirstRequestFinished);
        assertEquals(2, printers.getCount());
        assertEquals("Fotoshop Mitte", name(printers, 0));
    }

    /** A place proposed for a typed text leads to the stores around that place. */
    @Test
    public void storesNearAProposedPlace() throws Exception {
        GoogleApiClient client = new GoogleApiClient.Builder(mContext).addApi(Places.GEO_DATA_API).build();
        client.connect();
        PlaceAutocompleteAdapter proposals = new PlaceAutocompleteAdapter(mContext, client, null, null);
        proposals.getFilter().filter("hafen");
        waitFor(() -> proposals.getCount() > 0);
        assertEquals(1, proposals.getCount());
        AutocompletePrediction place = proposals.getItem(0);

        AdapterLocationSearch adapter = new AdapterLocationSearch(mContext, Locale.GERMANY);
        adapter.search(client, LocationQuery.queryStores(mConfig), place.getPlaceId());
        waitFor(adapter::hasFirstRequestFinished);
        assertEquals("Fotoshop am Hafen", name(adapter, 0));
    }
}
