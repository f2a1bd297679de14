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
import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Transfer_Successful;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Upload;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.net.InetAddress;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowScanResult;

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
        // the app asks the Wi-Fi service of the activity and of the application
        WifiManager[] managers = {(WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                (WifiManager) act.getSystemService(Context.WIFI_SERVICE)};
        for (WifiManager wm : managers) {
            shadowOf(wm).setScanResults(Collections.singletonList(
                    ShadowScanResult.newInstance("Fotokiosk 12", "00:11:22:33:44:55", "[ESS]", -40, 2412)));
            WifiInfo none = ShadowWifiInfo.newInstance();
            shadowOf(none).setNetworkId(-1);
            shadowOf(wm).setConnectionInfo(none);
        }
        Thread joiner = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    for (WifiManager wm : managers) {
                        Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
                        WifiInfo now = wm.getConnectionInfo();
                        if (enabled != null && (now.getNetworkId() != enabled.first || now.getSupplicantState() != SupplicantState.COMPLETED)) {
                            WifiInfo info = ShadowWifiInfo.newInstance();
                            shadowOf(info).setNetworkId(enabled.first);
                            shadowOf(info).setSSID("Fotokiosk 12");
                            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.20"));
                            for (WifiManager other : managers) {
                                shadowOf(other).setConnectionInfo(info);
                            }
                        }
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

    /**
     * On from the print list to the kiosk: when the search finds more kiosks on this machine than
     * ours, the user picks ours from the list.
     */
    private static void toKiosk(AppRun run, Activity act, String name) throws Exception {
        PrintsSteps.tapActionButton(act);
        assertTrue(AppRun.screenTexts(act).toString(), PrintsSteps.waitFor(() -> run.screen() instanceof UIS_Upload
                || run.screen() instanceof UIS_Transfer_Successful || AppRun.find(act, name) != null, 90));
        View ours = AppRun.find(act, name);
        while (ours != null && !ours.isClickable() && ours.getParent() instanceof View) {
            ours = (View) ours.getParent();
        }
        if (ours != null) {
            ours.performClick();
        }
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
            PrintsSteps.waitFor(act, "0.87", 60);

            toKiosk(run, act, name);
            PrintsSteps.waitForScreen(run, UIS_Transfer_Successful.class, 60);
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.find(act, "Your photos were sent to the photo station") != null);
            assertEquals(3, kiosk.getPhotos().size());
            assertEquals(1, kiosk.getOrders().size());
            Map<String, Object> order = kiosk.getOrders().get(0);
            assertTrue(order.toString(), order.toString().contains("DFM_InstantPrint:10x15ip"));

            // again, and stopped while the photos go out: back, "Stop" in the abort dialog
            PrintsSteps.tap(act, "To the start screen");
            printList(run, act, photos);
            toKiosk(run, act, name);
            // back is taken once the upload screen has appeared (its photos go out after a second)
            assertTrue(PrintsSteps.waitFor(() -> run.screen() instanceof UIS_Upload && run.screen().isAppearead(), 30));
            act.onBackPressed();
            PrintsSteps.tap(act, "Stop");
            PrintsSteps.waitForScreen(run, UIS_DFMPrintList.class, 20);
            // the transfer stays stopped: no second order at the kiosk, the print list stays
            PrintsSteps.waitFor(() -> false, 5);
            assertTrue(String.valueOf(run.screen()), run.screen() instanceof UIS_DFMPrintList);
            assertEquals(1, kiosk.getOrders().size());
        } finally {
            if (wifi != null) {
                wifi.interrupt();
            }
            kiosk.stop();
        }
    }
}
