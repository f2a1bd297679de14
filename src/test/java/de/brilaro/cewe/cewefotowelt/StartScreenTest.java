package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import std.services.Services;

/**
 * Job J2 from the app's start: the start screen lists the products of the stand-in's resource set,
 * a product's page shows its choices with prices, a choice goes on to the next one and back goes up
 * again; a deep link opens a product's page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenListsTheProductsAndTheirChoices() throws Exception {
        try (AppRun run = new AppRun()) {
            ActivityCeweFotowelt activity = run.start();
            // a new user: the partner choice first
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_PartnerChoose && ((UIS_PartnerChoose) run.screen()).getChosen() != null, 120));
            AppRun.tap(activity, "Next");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 180));
            UIS_MainStart start = (UIS_MainStart) run.screen();

            // the products of the resource set, by their tiles
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.screenTexts(activity).containsAll(List.of("Photo books", "Photos", "Calendars")), 30));

            // a product's page: its formats with their prices
            AppRun.tap(activity, "Calendars");
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("A4 portrait")
                            && AppRun.screenTexts(activity).stream().anyMatch(t -> t.startsWith("from ") && t.contains("11")), 30));

            // the format goes on to its papers; back goes up to the formats, then to the start page
            AppRun.tap(activity, "A4 portrait");
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("Photo paper glossy"), 30));
            start.dispatchBackButtonClick();
            assertTrue(AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("A4 portrait"), 30));
            start.dispatchBackButtonClick();
            assertTrue(AppRun.waitFor(() -> start.getCurrentView() instanceof ViewFull_MainStart, 30));

            // a deep link to the photo book page: its format
            AtomicReference<CeweUriParser> parser = new AtomicReference<>();
            Services.runOnce(activity, CeweUriParser.class, parser::set);
            assertTrue(AppRun.waitFor(() -> parser.get() != null, 30));
            assertTrue(((CeweUriParserFotowelt) parser.get()).dataParametersValid(Uri.parse("https://www.fotowelt.example/photobook")));
            parser.get().switchUIStateFromIntentUri(UIStates.UIDirection.Forward, run.controller());
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("Photo book A4"), 30));
            assertEquals(start, run.screen());
        }
    }
}
