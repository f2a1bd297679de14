package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Transfer_Successful;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Upload;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kiosk.KioskStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import std.datasource.abstractions.dao.Id;

/**
 * Job J9, prints at a photo kiosk, from the app's start: three photos picked for the chosen store
 * are priced from its price list, go over the kiosk's Wi-Fi to the kiosk found by DNS-SD and reach
 * the kiosk stand-in; a transfer cancelled from its abort dialog goes back to the print list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsKioskAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The kiosk's Wi-Fi in reach; the phone joins it when the app enables it (the shadows connect
     * nothing by themselves).
     */
    private static Thread kioskWifi(Activity act) throws Exception {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WifiManager wm = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(wm);
        wifi.setScanResults(java.util.Collections.singletonList(
                org.robolectric.shadows.ShadowScanResult.newInstance("Fotokiosk 12", "00:11:22:33:44:55", "[ESS]", -40, 2412)));
        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf(none).setNetworkId(-1);
        wifi.setConnectionInfo(none);
        Thread joiner = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
                    if (enabled != null && wm.getConnectionInfo().getNetworkId() != enabled.first) {
                        WifiInfo info = ShadowWifiInfo.newInstance();
                        shadowOf(info).setNetworkId(enabled.first);
                        shadowOf(info).setSSID("Fotokiosk 12");
                        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.20"));
                        wifi.setConnectionInfo(info);
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // stopped
            }
        }, "kiosk wifi");
        joiner.start();
        return joiner;
    }

    /** The start screen's instant print for the store, then the photos picked and on to the print list. */
    private static void printList(AppRun run, Activity act, List<Id> photos) throws Exception {
        StoreLocation store = run.controller().getCEWE().getModule(CWMXTCIService.class).getXTCI().getStore(101);
        UtilPhoto.goToInstantPrintPhotoselection(act, store);
        PrintsSteps.waitForScreen(run, UIS_Photoselection.class, 60);
        PrintsSteps.select(run, photos.size());
        PrintsSteps.tapActionButton(act);
        PrintsSteps.waitForScreen(run, UIS_DFMPrintList.class, 60);
    }

    @Test
    public void photosGoToTheKioskAndACancelledTransferGoesBack() throws Exception {
        String name = "Kiosk " + UUID.randomUUID().toString().substring(0, 8);
        KioskStandIn kiosk = KioskStandIn.start("--name", name, "--desc", name, "--products",
                "DFM_InstantPrint:10x15ip,DFM_InstantPrint:13x18ip,DFM_InstantPrint:15x20ip", "--dir", folder.newFolder("kiosk").getPath());
        Thread wifi = null;
        try (AppRun run = new AppRun()) {
            List<Id> photos = PrintsSteps.photos(3);
            Activity act = PrintsSteps.start(run);
            wifi = kioskWifi(act);

            printList(run, act, photos);
            // 3 prints of 10 x 15 at the store's 0.29 each
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, "0.87") != null, 60));

            PrintsSteps.tapActionButton(act);
            // the download of the photos over mobile data, confirmed
            PrintsSteps.download(act);
            PrintsSteps.waitForScreen(run, UIS_Transfer_Successful.class, 180);
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.find(act, "Your photos were sent to the photo station") != null);
            assertEquals(3, kiosk.getPhotos().size());
            assertEquals(1, kiosk.getOrders().size());
            Map<String, Object> order = kiosk.getOrders().get(0);
            assertTrue(order.toString(), order.toString().contains("DFM_InstantPrint:10x15ip"));

            // again, and stopped while the photos go out: back, "Stop" in the abort dialog
            AppRun.tap(act, "Home");
            printList(run, act, photos);
            PrintsSteps.tapActionButton(act);
            PrintsSteps.download(act);
            PrintsSteps.waitForScreen(run, UIS_Upload.class, 120);
            act.onBackPressed();
            AppRun.tap(act, "Stop");
            PrintsSteps.waitForScreen(run, UIS_DFMPrintList.class, 30);
            // the Wi-Fi the phone was on before (none) is back
            assertEquals(-1, ((WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getNetworkId());
        } finally {
            if (wifi != null) {
                wifi.interrupt();
            }
            kiosk.stop();
        }
    }
}
