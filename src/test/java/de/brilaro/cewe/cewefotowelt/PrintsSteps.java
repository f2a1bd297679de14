package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import com.github.clans.fab.FloatingActionButton;
import android.view.View;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import std.datasource.abstractions.dao.Id;

/**
 * What the prints tests do on the way: photos on the device, the start of the app, the photo
 * selection and the round action button of the screens' bars.
 */
final class PrintsSteps {

    private PrintsSteps() {
    }

    /** Photos in the device's DCIM folder, as the file picker's file source lists them. */
    static List<Id> photos(int count) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        List<Id> ids = new ArrayList<>();
        Color[] colors = {Color.ORANGE, Color.BLUE, Color.GREEN, Color.RED};
        for (int i = 0; i < count; i++) {
            BufferedImage img = new BufferedImage(1200, 1800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colors[i % colors.length]);
            g.fillRect(0, 0, 1200, 1800);
            g.dispose();
            File f = new File(dir, "photo" + i + ".jpg");
            ImageIO.write(img, "jpg", f);
            ids.add(Id.create("local-fs", f.getAbsolutePath().substring(1).split("/")));
        }
        return ids;
    }

    /** Starts the app of a user who made the first run and waits for the start screen. */
    static Activity start(AppRun run) throws Exception {
        run.setupDone();
        // the user lets the app read the device's photos
        shadowOf(run.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity act = run.start();
        waitForScreen(run, UIS_MainStart.class, 180);
        return act;
    }

    /**
     * Waits for the condition, running the main looper with its clock going on (screen switches
     * and the views' animations run on it).
     */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppRun.settle(0.05);
        }
        return condition.getAsBoolean();
    }

    static void waitFor(Activity act, String text, int seconds) throws InterruptedException {
        assertTrue("did not show " + text + ": " + AppRun.screenTexts(act), waitFor(() -> AppRun.find(act, text) != null, seconds));
    }

    /** Waits until the screen is the one of the class and has appeared. */
    static void waitForScreen(AppRun run, Class<?> screen, int seconds) throws InterruptedException {
        assertTrue("not " + screen.getSimpleName() + " but " + run.screen() + ": " + AppRun.screenTexts(run.activity.get()),
                waitFor(() -> screen.isInstance(run.screen()) && run.screen().isAppearead(), seconds));
    }

    /** Taps the shown view with the text, once it shows. */
    static void tap(Activity act, String text) throws InterruptedException {
        waitFor(act, text, 30);
        AppRun.tap(act, text);
        waitFor(() -> false, 1);
    }

    /** Opens the device's folders in the photo selection's file picker and taps the photos of DCIM. */
    static void select(AppRun run, int count) throws InterruptedException {
        Activity act = run.activity.get();
        for (String folder : new String[]{"Folders", Environment.getExternalStorageDirectory().getName(), "DCIM"}) {
            tap(act, folder);
        }
        List<View> photos = new ArrayList<>();
        waitFor(() -> {
            photos.clear();
            List<View> all = new ArrayList<>();
            AppRun.collect(((UIS_Photoselection<?, ?>) run.screen()).getFilepicker().getView(), all);
            for (View v : all) {
                if (v instanceof ViewImage2) {
                    photos.add(v);
                }
            }
            return photos.size() >= count;
        }, 30);
        for (View v : photos.subList(0, count)) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
            AppRun.settle(0.3);
        }
        waitFor(act, count + " selected", 30);
    }

    /** Taps the round action button of the screen's bar. */
    static void tapActionButton(Activity act) throws InterruptedException {
        List<View> all = new ArrayList<>();
        for (View root : AppRun.windows(act)) {
            AppRun.collect(root, all);
        }
        View fab = null;
        for (View v : all) {
            if (v instanceof FloatingActionButton && v.isEnabled()) {
                fab = v;
            }
        }
        assertNotNull("no action button: " + AppRun.screenTexts(act), fab);
        fab.performClick();
        waitFor(() -> false, 1);
    }

}
