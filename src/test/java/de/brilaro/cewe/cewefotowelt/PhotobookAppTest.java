package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotobookAppTest {

    @Test
    public void explore() throws Exception {
        try (AppRun run = new AppRun()) {
            PrintsSteps.photos(6);
            Activity act = PrintsSteps.start(run);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
            de.brilaro.cewe.resources.ArticleProvider ap = ((de.brilaro.cewe.resources.module.CWMResources) run.controller().getCEWE().getModule(de.brilaro.cewe.resources.module.CWMResources.class)).getFactory().getArticleProvider();
            try { System.out.println("COVERS " + ap.getCovers(de.brilaro.cewe.resources.ArticleCategory.fromId(14))); } catch (Throwable t) { t.printStackTrace(System.out); }
            try { System.out.println("COVERS " + ap.getCovers(de.brilaro.cewe.resources.ArticleCategory.fromId(14), de.brilaro.cewe.resources.ArticlePaper.BookPrintMatt)); } catch (Throwable t) { t.printStackTrace(System.out); }
            try { System.out.println("ART " + ap.getArticle(de.brilaro.cewe.resources.ArticleCategory.fromId(14), de.brilaro.cewe.resources.ArticleCover.Hard, de.brilaro.cewe.resources.ArticlePaper.BookPrintMatt)); } catch (Throwable t) { t.printStackTrace(System.out); }
            AppRun.tap(act, "Photo books");
            AppRun.settle(5);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
            AppRun.tap(act, "Photo book A4");
            AppRun.settle(5);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
            AppRun.tap(act, "Digital print matt");
            AppRun.settle(5);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
            AppRun.tap(act, "Hard cover");
            AppRun.settle(5);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
            ((android.widget.EditText) AppRun.firstEdit((android.view.ViewGroup) act.getWindow().getDecorView())).setText("Summer 2026");
            AppRun.tap(act, "Next");
            AppRun.settle(8);
            System.out.println("SCREEN " + run.screen() + " " + AppRun.screenTexts(act));
        }
    }
}
