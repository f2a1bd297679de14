package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brilaro.wdg.Dimension;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A poster, an advent calendar, a wall decoration and a greeting card from the app's start (job J6):
 * each is made as the start screen makes a product of its article, opened in its editor, given a
 * photo, opened again from the workspace and ordered into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class PageProductsAppTest {

    private static final int POSTER = 1401, ADVENT = 1501, WALLDECO = 1601, CARD = 1701;

    /** The two articles as a resource set has them: their product group and construction manual. */
    private static void addArticles(ApplicationCeweFotowelt app, UIController c) throws Exception {
        File db = new File(new File(app.getFilesDir(), "resources"), "db").listFiles((d, n) -> n.endsWith(".h2.db"))[0];
        String url = "jdbc:h2:file:" + db.getAbsolutePath().replace(".h2.db", "") + ";MV_STORE=FALSE";
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.execute("INSERT INTO production_definitions VALUES (" + POSTER + ", 5, '/manuals/" + POSTER + ".xml'), ("
                    + ADVENT + ", 6, '/manuals/" + ADVENT + ".xml'), (" + WALLDECO + ", 7, '/manuals/" + POSTER + ".xml'), ("
                    + CARD + ", 8, '/manuals/" + CARD + ".xml')");
            st.execute("INSERT INTO article_categories VALUES (" + POSTER + ", 40), (" + ADVENT + ", 106), (" + WALLDECO + ", 65536), ("
                    + CARD + ", 105)");
        }
        de.brilaro.cewe.resources.CWResourcesFactory resources = c.getCEWE().getModule(CWMResources.class).getFactory();
        assertTrue(DS.writeText(resources.getResources(), Path.create("manuals", POSTER + ".xml"), "UTF-8", "<manual version=\"1\">"
                + "<plane id=\"SinglePageCut\" left=\"0\" top=\"0\" width=\"3000\" height=\"2000\"/>"
                + "<plane id=\"SinglePageBleed\" left=\"-30\" top=\"-30\" width=\"3060\" height=\"2060\"/></manual>").isOk());
        assertTrue(DS.writeText(resources.getResources(), Path.create("manuals", CARD + ".xml"), "UTF-8", "<manual version=\"1\">"
                + "<plane id=\"SinglePageCut\" left=\"0\" top=\"0\" width=\"1480\" height=\"1050\"/>"
                + "<plane id=\"SinglePageBleed\" left=\"-20\" top=\"-20\" width=\"1520\" height=\"1090\"/>"
                + "<plane id=\"SinglePageSafe\" left=\"50\" top=\"50\" width=\"1380\" height=\"950\"/></manual>").isOk());
        assertTrue(DS.writeText(resources.getResources(), Path.create("manuals", ADVENT + ".xml"), "UTF-8", "<manual version=\"1\">"
                + "<production printDensity=\"300\"><page width=\"2100\" height=\"2970\" safeMarginHorizontal=\"50\""
                + " safeMarginVertical=\"50\" bleedMarginHorizontal=\"30\" bleedMarginVertical=\"30\"/></production></manual>").isOk());
    }

    /** Makes the product of the article as the start screen does, returns its editor's project. */
    private static CWProject<?> make(AppRun run, Activity activity, int article, Class<?> editor) throws Exception {
        UIController c = run.controller();
        main.run(() -> ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, c, "test", article, true, null));
        assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> editor.isInstance(run.screen()), 120));
        AppRun.settle(2);
        return ((AbsUIS_Editor<?, ?, ?>) run.screen()).getProject();
    }

    private static void givePhoto(CWProject<?> project) throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Path photo = Path.create("photos", "sea.jpg");
        assertTrue(DS.writeBytes(project.getData(), photo, jpg.toByteArray()).isOk());
        Id id = DS.get(project.getData(), photo).get().get(DTId.class).get();
        for (Group g : ((ProjectDocument) project.getModel().get()).getGroups()) {
            for (Area a : g.getSortedAreas()) {
                AreaImage image = a.getAbstraction(AreaImage.class);
                if (image != null) {
                    image.setImage(id, 3000, 2000);
                    UtilWDYPPM.scale_cropCenter(new Dimension(3000, 2000), image);
                }
            }
        }
        assertTrue(project.save(CWProject.SafeKind.User).isOk());
    }

    /** Orders the open product; the check's warnings are passed. */
    private static boolean ordered(AppRun run, Activity activity, CWProject<?> project) throws Exception {
        AppRun.tap(activity, "Order");
        CWMCart cart = run.controller().getCEWE().getModule(CWMCart.class);
        String anyway = activity.getString(de.brilaro.cewe.applib.core.R.string.check_ppm_order_anyway);
        return AppRun.waitFor(() -> {
            if (AppRun.screenTexts(activity).contains(anyway)) {
                try {
                    AppRun.tap(activity, anyway);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return cart.getCartmanager().getCart().getOrders().stream().anyMatch(o -> project.getId().equals(o.getContentId()));
        }, 120);
    }

    @Test
    public void pageProductsAreMadeReopenedAndOrdered() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 180));
            addArticles(run.app, run.controller());
            CWWorkspace ws = run.controller().getWorkspace();

            CWProject<?> poster = make(run, activity, POSTER, UIS_EditorPoster.class);
            givePhoto(poster);
            CWProject<?> posterAgain = ws.load(poster.getId()).get();
            assertEquals(POSTER, ((ProjectDocument) posterAgain.getModel().get()).getArticleIdAsInt());
            assertTrue(((ProjectDocument) posterAgain.getModel().get()).getGroups().get(0).getSortedAreas().get(0)
                    .getAbstraction(AreaImage.class).getImage() != null);
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, poster));

            AppRun.settle(2);
            CWProject<?> advent = make(run, activity, ADVENT, UIS_EditorAdventCalendar.class);
            givePhoto(advent);
            assertEquals(ADVENT, ((ProjectDocument) ws.load(advent.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, advent));

            // the wall decoration opens in the poster editor, the card in its own with its four sides
            AppRun.settle(2);
            CWProject<?> deco = make(run, activity, WALLDECO, UIS_EditorPoster.class);
            givePhoto(deco);
            assertEquals(WALLDECO, ((ProjectDocument) ws.load(deco.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, deco));

            AppRun.settle(2);
            CWProject<?> card = make(run, activity, CARD, UIS_EditorCard.class);
            assertEquals(4, ((ProjectDocument) card.getModel().get()).getGroups().size());
            givePhoto(card);
            assertEquals(CARD, ((ProjectDocument) ws.load(card.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, card));
        }
    }
}
