package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewChooseNumber;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.abstractions.dao.Id;

/**
 * Prints ordered online from the app's start: three photos become prints of the standard format with a
 * price; one is swiped away and brought back with undo, one gets a second format with two copies in the print
 * editor, kept when the editor is opened again, the price list opens from the bar with the prints' prices, and the
 * prints go to the cart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsOnlineAppTest {

    private static ListView list(Activity act) {
        List<View> all = new ArrayList<>();
        for (View root : AppRun.windows(act)) {
            AppRun.collect(root, all);
        }
        for (View v : all) {
            if (v instanceof ListView) {
                return (ListView) v;
            }
        }
        return null;
    }

    /** A touch at the view's point, with its screen position as the raw one. */
    private static void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Opens the print editor on the list's first print. */
    private static void editFirst(AppRun run, Activity act) throws InterruptedException {
        assertTrue(PrintsSteps.waitFor(() -> list(act) != null && list(act).getChildCount() == 3, 20));
        list(act).performItemClick(list(act).getChildAt(0), 0, 0);
        PrintsSteps.waitForScreen(run, UIS_EditPrint.class, 20);
    }

    @Test
    public void photosBecomePricedPrintsAreEditedAndGoToTheCart() throws Exception {
        try (AppRun run = new AppRun()) {
            PrintsSteps.photos(3);
            Activity act = PrintsSteps.start(run);

            // the start screen's photos, classic prints: photos picked, on to the print list in the standard
            // format 9011 at the stand-in's 91.09
            PrintsSteps.tap(act, "Photos");
            PrintsSteps.tap(act, "Classic photo prints");
            PrintsSteps.waitForScreen(run, UIS_Photoselection.class, 20);
            PrintsSteps.select(run, 3);
            PrintsSteps.tapActionButton(act);
            PrintsSteps.waitForScreen(run, UIS_XTCIPrintList.class, 20);
            PrintsSteps.waitFor(act, "3 photos, 3 copies \u2013 \u20AC273.27", 20);

            // a row swiped away leaves two; undo brings it back
            ListView rows = list(act);
            assertNotNull(rows);
            assertTrue(PrintsSteps.waitFor(() -> rows.getChildCount() == 3, 20));
            View row = rows.getChildAt(0);
            float y = row.getTop() + row.getHeight() / 2f;
            float w = rows.getWidth();
            touch(rows, MotionEvent.ACTION_DOWN, 10, y);
            touch(rows, MotionEvent.ACTION_MOVE, w * 0.3f, y);
            touch(rows, MotionEvent.ACTION_MOVE, w * 0.8f, y);
            touch(rows, MotionEvent.ACTION_UP, w * 0.8f, y);
            PrintsSteps.waitFor(act, "2 photos, 2 copies", 20);
            PrintsSteps.tap(act, "Undo");
            PrintsSteps.waitFor(act, "3 photos, 3 copies", 20);

            // the first print edited: the second format (9009) added, then a second copy of it
            editFirst(run, act);
            PrintsSteps.tap(act, "Add format");
            PrintsSteps.tap(act, "OK");
            ViewChooseNumber number = (ViewChooseNumber) AppRun.find(act, "Article 9009").getParent();
            number.getChildAt(3).performClick();
            assertEquals(2, number.getCurrentNumber());
            act.onBackPressed();
            PrintsSteps.waitForScreen(run, UIS_XTCIPrintList.class, 20);
            // 3 x 91.09 + 2 x 90.99
            PrintsSteps.waitFor(act, "3 photos, 5 copies \u2013 \u20AC455.25", 20);
            // the list's bar shows the list's actions, none of the editor's ("Next")
            assertFalse(AppRun.screenTexts(act).toString(), AppRun.screenTexts(act).contains("Next"));

            // opened again, the print keeps both formats; left again, the list too
            editFirst(run, act);
            PrintsSteps.waitFor(act, "2\u00D7", 20);
            act.onBackPressed();
            PrintsSteps.waitForScreen(run, UIS_XTCIPrintList.class, 20);
            PrintsSteps.waitFor(() -> false, 2);
            PrintsSteps.waitFor(act, "3 photos, 5 copies \u2013 \u20AC455.25", 20);

            // the price list from the bar's text: the photos' entry, its photo prints by size with their prices, and back
            View text = AppRun.find(act, "3 photos, 5 copies");
            while (!text.isClickable() && text.getParent() instanceof View) {
                text = (View) text.getParent();
            }
            text.performClick();
            assertTrue(PrintsSteps.waitFor(() -> run.screen() != null && run.screen().getClass().getSimpleName().equals("UIS_PriceList"), 20));
            PrintsSteps.tap(act, "\u20AC13.99*");
            PrintsSteps.waitFor(act, "Shipping", 20);
            List<String> prices = AppRun.screenTexts(act);
            assertEquals(prices.toString(), "\u20AC91.09", prices.get(prices.indexOf("Article 9011") + 1));
            assertEquals(prices.toString(), "\u20AC90.99", prices.get(prices.indexOf("Article 9009") + 1));
            act.onBackPressed();
            PrintsSteps.waitFor(() -> false, 1);
            act.onBackPressed();
            PrintsSteps.waitForScreen(run, UIS_XTCIPrintList.class, 20);

            // on to the cart
            PrintsSteps.tapActionButton(act);
            assertTrue(AppRun.screenTexts(act).toString(), PrintsSteps.waitFor(() -> run.screen() != null
                    && run.screen().getClass().getSimpleName().startsWith("UIS_Shoppingcart"), 30));
        }
    }

    /** A format's row hidden at a count of 0 shows again when the count comes back to the row's minimum of 1. */
    @Test
    public void aHiddenRowShowsAgainAtACountOfItsMinimum() {
        ViewChooseNumber row = new ViewChooseNumber(RuntimeEnvironment.getApplication(), visibility -> {
        });
        row.setMinimumValue(1);
        row.setNumber(0);
        assertEquals(View.GONE, row.getVisibility());
        row.setNumber(1);
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    /** The editor's slider makes its views from one list, also when a shorter list comes in meanwhile. */
    @Test
    public void theSliderBuildsWhileItsFileListGetsShorter() throws Exception {
        SourceManager.init();
        FileList files = new FileList();
        files.setFiles(List.of(Id.create("none", "a"), Id.create("none", "b")));
        assertTrue(PrintsSteps.waitFor(() -> files.getCount() == 2, 20));
        boolean[] first = {true};
        IViewFileList<?> slider = new ViewFileListBuilder<>(RuntimeEnvironment.getApplication(), files).setViewTypeSlideListHorz()
                .setViewCreator(new IDataSourceViewGetter.ViewCreator() {
                    @Override
                    public View createViewImage(Context context) {
                        // the background reads a shorter list while the first view is made
                        if (first[0]) {
                            first[0] = false;
                            files.setFiles(List.of(Id.create("none", "a")));
                            while (files.getCount() != 1) {
                                Thread.yield();
                            }
                        }
                        return null;
                    }

                    @Override
                    public View createViewRegular(Context context) {
                        return null;
                    }

                    @Override
                    public View createViewVideo(Context context, ListeningExecutorService service) {
                        return null;
                    }

                    @Override
                    public View createViewDirectory(Context context, ListeningExecutorService service) {
                        return null;
                    }

                    @Override
                    public View createViewLoadingPage(Context context) {
                        return null;
                    }
                }).build();
        assertNotNull(slider.getView());
    }
}
