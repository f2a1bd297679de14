package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Transfer_Successful;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Upload;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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

import std.datasource.abstractions.dao.Id;

/**
 * Prints at a photo kiosk from the app's start: instant prints at the nearest store the finder lists, three
 * photos picked for it are priced from its price list, go over the kiosk's Wi-Fi to the kiosk found by DNS-SD and reach
 * the kiosk stand-in; a transfer cancelled from its abort dialog goes back to the print list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsKioskAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * From the start screen: instant prints, the store finder around the device (in Oldenburg), the nearest store with
     * its kiosk's prices, then the photos picked and on to the print list.
     */
    private static void printList(AppRun run, ActivityCeweFotowelt act, List<Id> photos) throws Exception {
        PrintsSteps.waitForScreen(run, UIS_MainStart.class, 60);
        PrintsSteps.tap(act, "Instant prints");
        PrintsSteps.tap(act, "Find a store");
        PrintsSteps.waitFor(act, "Fotoshop am Hafen", 30);
        List<String> texts = AppRun.screenTexts(act);
        assertTrue(texts.toString(), texts.indexOf("Fotoshop Mitte") < texts.indexOf("Fotoshop am Hafen"));
        CommerceAppTest.tapOnTop(act, "Fotoshop Mitte");
        PrintsSteps.waitFor(act, "Instant print 10x15ip", 30);
        assertTrue(AppRun.screenTexts(act).toString(), AppRun.find(act, "\u20AC0.29") != null);
        CommerceAppTest.tapOnTop(act, "Choose photos");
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
            ActivityCeweFotowelt act = (ActivityCeweFotowelt) PrintsSteps.start(run);
            AppRun.location(53.14, 8.21);
            wifi = AppRun.kioskWifi(act);

            printList(run, act, photos);
            // 3 prints of 10 x 15 at the store's 0.29 each
            PrintsSteps.waitFor(act, "0.87", 60);

            toKiosk(run, act, name);
            PrintsSteps.waitForScreen(run, UIS_Transfer_Successful.class, 60);
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.find(act, "Your photos were sent to the photo station") != null);
            assertEquals(3, kiosk.getPhotos().size());
            // the photos as they are on the device, byte for byte
            List<byte[]> sent = new ArrayList<>();
            for (File f : new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles()) {
                sent.add(Files.readAllBytes(f.toPath()));
            }
            for (byte[] got : kiosk.getPhotos().values()) {
                assertTrue(sent.stream().anyMatch(f -> Arrays.equals(got, f)));
            }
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
