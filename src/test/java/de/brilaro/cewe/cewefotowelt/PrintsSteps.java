package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import com.github.clans.fab.FloatingActionButton;
import android.view.View;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import std.datasource.abstractions.dao.Id;

/**
 * What the prints jobs do on the way: photos on the device, the start of the app, the photo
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
        Activity act = run.start();
        assertTrue("start screen: " + AppRun.screenTexts(act), AppRun.waitFor(() -> AppRun.find(act, "Home") != null
                || run.screen() != null && run.screen().getClass().getSimpleName().equals("UIS_MainStart"), 180));
        return act;
    }

    static void waitForScreen(AppRun run, Class<?> screen, int seconds) throws InterruptedException {
        assertTrue("not " + screen.getSimpleName() + " but " + run.screen() + ": " + AppRun.screenTexts(run.activity.get()),
                AppRun.waitFor(() -> screen.isInstance(run.screen()), seconds));
    }

    /** Opens the device's folders in the photo selection's file picker and taps the photos of DCIM. */
    static void select(AppRun run, int count) throws InterruptedException {
        Activity act = run.activity.get();
        for (String folder : new String[]{"Folders", Environment.getExternalStorageDirectory().getName(), "DCIM"}) {
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, folder) != null, 30));
            AppRun.tap(act, folder);
        }
        List<View> photos = new ArrayList<>();
        AppRun.waitFor(() -> {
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
        String selected = count + " selected";
        assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, selected) != null, 30));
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
        AppRun.settle(1);
    }

    /** Confirms the download of the photos over mobile data. */
    static void download(Activity act) throws InterruptedException {
        assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, "connected through mobile data") != null, 60));
        AppRun.tap(act, "OK");
    }
}
