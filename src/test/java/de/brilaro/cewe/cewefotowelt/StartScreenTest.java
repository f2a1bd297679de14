package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import std.services.Services;

/**
 * From the app's start: the start screen lists the products of the stand-in's resource set,
 * a product's page shows its choices with prices and their product info, a choice goes on to the next
 * one and back goes up again; a deep link opens a product's page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenListsTheProductsAndTheirChoices() throws Exception {
        try (AppRun run = new AppRun()) {
            ActivityCeweFotowelt activity = run.start();
            // a new user: the partner choice first
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_PartnerChoose && ((UIS_PartnerChoose) run.screen()).getChosen() != null, 60));
            AppRun.tap(activity, "Next");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            UIS_MainStart start = (UIS_MainStart) run.screen();

            // the products of the resource set by their tiles (the page scrolls), then "more"
            assertTrue(texts(start.getCurrentView()).toString(), AppRun.waitFor(() ->
                    texts(start.getCurrentView()).containsAll(List.of("Photo books", "Calendars", "Photos", "More")), 20));

            // a product's page: its formats with their prices
            tap(activity, "Calendars");
            assertTrue(shown(activity).toString(), AppRun.waitFor(() -> shown(activity).contains("A4 portrait")
                    && shown(activity).stream().anyMatch(t -> t.matches("from .*11[.,]99.*")), 20));

            // the format's product info: its papers with prices and the price disclaimer
            tap(activity, "Product information");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("CalendarPhotopaperGlossy")
                    && AppRun.screenTexts(activity).stream().filter(t -> t.startsWith("* All prices incl. VAT")).count() >= 2, 20));
            AppRun.tap(activity, "OK");
            assertTrue(AppRun.waitFor(() -> !AppRun.screenTexts(activity).contains("CalendarPhotopaperGlossy"), 20));

            // the format goes on to its papers; back goes up to the formats, then to the start page
            tap(activity, "A4 portrait");
            assertTrue(shown(activity).toString(), AppRun.waitFor(() -> shown(activity).contains("Photo paper glossy"), 20));
            start.dispatchBackButtonClick();
            assertTrue(AppRun.waitFor(() -> shown(activity).contains("A4 portrait"), 20));
            start.dispatchBackButtonClick();
            assertTrue(AppRun.waitFor(() -> start.getCurrentView() instanceof ViewFull_MainStart, 20));

            // a deep link to the photo book page: its format
            AtomicReference<CeweUriParser> parser = new AtomicReference<>();
            Services.runOnce(activity, CeweUriParser.class, parser::set);
            assertTrue(AppRun.waitFor(() -> parser.get() != null, 20));
            assertTrue(((CeweUriParserFotowelt) parser.get()).dataParametersValid(Uri.parse("https://www.fotowelt.example/photobook")));
            parser.get().switchUIStateFromIntentUri(UIStates.UIDirection.Forward, run.controller());
            assertTrue(shown(activity).toString(), AppRun.waitFor(() -> shown(activity).contains("Photo book A4"), 20));
            assertEquals(start, run.screen());
        }
    }

    /**
     * The start screen comes back to the user's last choice until an editor or the cart clears it; then it
     * shows the start page.
     */
    @Test
    public void startScreenReturnsToTheLastChoiceUntilItIsCleared() throws Exception {
        try (AppRun run = new AppRun()) {
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_PartnerChoose && ((UIS_PartnerChoose) run.screen()).getChosen() != null, 60));
            AppRun.tap(activity, "Next");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            ((UIS_MainStart) run.screen()).goToPage(PageType.CALENDAR, false);
            assertTrue(AppRun.waitFor(() -> shown(activity).contains("A4 portrait"), 20));
            // product info closed with OK stays closed when the start screen is made again
            tap(activity, "Product information");
            assertTrue(AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("CalendarPhotopaperGlossy"), 20));
            AppRun.tap(activity, "OK");
            tap(activity, "A4 portrait");
            assertTrue(AppRun.waitFor(() -> shown(activity).contains("Photo paper glossy"), 20));
            UIS_MainStart first = (UIS_MainStart) run.screen();

            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, run.controller(), "test: start again");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart && run.screen() != first, 20));
            assertTrue(shown(activity).toString(), AppRun.waitFor(() -> shown(activity).contains("Photo paper glossy"), 20));
            UIS_MainStart second = (UIS_MainStart) run.screen();
            AppRun.settle(2);
            assertFalse(AppRun.screenTexts(activity).contains("CalendarPhotopaperGlossy"));

            UtilStartscreenNew.clearSavedStartScreenSelectionState(activity);
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, run.controller(), "test: start after an editor");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart && run.screen() != second, 20));
            assertTrue(AppRun.waitFor(() -> ((UIS_MainStart) run.screen()).getCurrentView() instanceof ViewFull_MainStart, 20));
        }
    }

    /** An article link that comes after a project link opens the article's editor, not the earlier project. */
    @Test
    public void articleLinkAfterAProjectLinkOpensTheArticle() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            AtomicReference<CeweUriParser> parser = new AtomicReference<>();
            Services.runOnce(activity, CeweUriParser.class, parser::set);
            assertTrue(AppRun.waitFor(() -> parser.get() != null, 20));
            CeweUriParserFotowelt links = (CeweUriParserFotowelt) parser.get();
            assertTrue(links.dataParametersValid(Uri.parse("cewephotoworld://editor?project_android=https://www.fotowelt.example/holiday.cwx")));
            assertTrue(links.dataParametersValid(Uri.parse("cewephotoworld://editor/1401?content={}")));
            links.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, run.controller());
            assertTrue(String.valueOf(run.screen()), AppRun.waitFor(() -> run.screen() instanceof UIS_EditorPoster, 120));
        }
    }

    /** The price disclaimer of the photo book and the calendar page opens the price list on what the shop offers. */
    @Test
    public void priceDisclaimersOpenThePriceList() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            ((UIS_MainStart) run.screen()).goToPage(PageType.BOOK, false);
            priceListFromTheDisclaimer(run, activity, "Large");
            activity.onBackPressed();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 20));
            ((UIS_MainStart) run.screen()).goToPage(PageType.CALENDAR, false);
            priceListFromTheDisclaimer(run, activity, "Wall calendar A4");
            // the last choice is kept in the process: the next test's start screen starts on the start page
            UtilStartscreenNew.clearSavedStartScreenSelectionState(activity);
        }
    }

    /** A tile's text reads back as set before the next layout, also while fitting is off. */
    @Test
    public void tileTextReadsBackAsSetBeforeTheNextLayout() {
        FittingTextView title = new FittingTextView(RuntimeEnvironment.getApplication());
        title.setText("Calendars");
        assertEquals("Calendars", title.getText().toString());
    }

    private static void priceListFromTheDisclaimer(AppRun run, ActivityCeweFotowelt activity, String offered) throws Exception {
        assertTrue(AppRun.waitFor(() -> shown(activity).contains("* All prices incl. VAT, plus shipping costs"), 20));
        tap(activity, "* All prices incl. VAT, plus shipping costs");
        assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_PriceList
                && shown(activity).contains(offered), 20));
    }

    /** The texts the activity's own window shows. */
    private static List<String> shown(ActivityCeweFotowelt activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Taps the view of the activity's own window that shows the text (or has it as description). */
    private static void tap(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("nothing shows " + text + ": " + shown(activity), v != null);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRun.settle(1);
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the view's shown text views, also of those scrolled out of sight. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(String.valueOf(((TextView) view).getText()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
