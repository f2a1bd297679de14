package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brilaro.wdg.Dimension;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.lang.ProgressCallback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The page products of the stand-in's resource set from the app's start: a poster, an advent calendar, a
 * wall decoration, a greeting card, a creative print and a postcard are each made as the start screen makes a
 * product of its article, opened in its editor, given a photo, opened again from the workspace and ordered into the
 * cart; the postcard only once its recipient is entered in its editor's form.
 */
@RunWith(RobolectricTestRunner.class)
public class PageProductsAppTest {

    /** The page products of the stand-in's resource set (creative print and advent calendar by the start screen's ids). */
    private static final int POSTCARD = 1201, POSTER = 1401, WALLDECO = 1601, CARD = 1701, PHOTOSCREEN = 1801, CREATIVE = 7154,
            ADVENT = 9417;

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
                if (image != null && image.getImage() == null) {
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
            return cart.getCartmanager().getCart().getOrders().stream().anyMatch(o -> project.getId().equals(o.getContentId()))
                    && run.screen() instanceof UIS_Shoppingcart && AppRun.find(activity, "To checkout") != null;
        }, 120);
    }

    /** The order positions the checkout produces of the project, its files in a new folder. */
    private static List<OrderPosition> produced(CWWorkspace ws, CWProject<?> project) throws Exception {
        CWProject<?> p = ws.load(project.getId()).get();
        ProducerContext ctx = new ProducerContext(p.getCWResources(), new HashMap<String, TxTObject>(), p,
                Files.createTempDirectory("order").toFile(), 1f, ProducerContext.FileType.JPG, 90,
                new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
                    @Override
                    public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress) {
                    }

                    @Override
                    public boolean isInterrupted() {
                        return false;
                    }

                    @Override
                    public void interrupt() {
                    }
                }, false);
        return p.createXTCIProducer().produce(ctx, 1);
    }

    @Test
    public void pageProductsAreMadeReopenedAndOrdered() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 180));
            CWWorkspace ws = run.controller().getWorkspace();

            CWProject<?> poster = make(run, activity, POSTER, UIS_EditorPoster.class);
            givePhoto(poster);
            CWProject<?> posterAgain = ws.load(poster.getId()).get();
            assertEquals(POSTER, ((ProjectDocument) posterAgain.getModel().get()).getArticleIdAsInt());
            assertTrue(((ProjectDocument) posterAgain.getModel().get()).getGroups().get(0).getSortedAreas().get(0)
                    .getAbstraction(AreaImage.class).getImage() != null);
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, poster));

            CWProject<?> advent = make(run, activity, ADVENT, UIS_EditorAdventCalendar.class);
            givePhoto(advent);
            assertEquals(ADVENT, ((ProjectDocument) ws.load(advent.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, advent));

            // the wall decoration, the photo screen and the card open in their own editors (the card with its four
            // sides)
            CWProject<?> deco = make(run, activity, WALLDECO, UIS_EditorWallDeco.class);
            givePhoto(deco);
            assertEquals(WALLDECO, ((ProjectDocument) ws.load(deco.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, deco));

            CWProject<?> screen = make(run, activity, PHOTOSCREEN, UIS_EditorPhotoscreen.class);
            givePhoto(screen);
            assertEquals(PHOTOSCREEN, ((ProjectDocument) ws.load(screen.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, screen));

            CWProject<?> card = make(run, activity, CARD, UIS_EditorCard.class);
            assertEquals(4, ((ProjectDocument) card.getModel().get()).getGroups().size());
            givePhoto(card);
            assertEquals(CARD, ((ProjectDocument) ws.load(card.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, card));

            // the creative print: one print of the set's format
            CWProject<?> creative = make(run, activity, CREATIVE, UIS_EditorPrintCreative.class);
            givePhoto(creative);
            assertEquals(CREATIVE, ((ProjectDocument) ws.load(creative.getId()).get().getModel().get()).getArticleIdAsInt());
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, creative));

            // the postcard: refused while its address side shows the sample address, ordered with a recipient
            CWProject<?> postcard = make(run, activity, POSTCARD, UIS_EditorPostcard.class);
            givePhoto(postcard);
            AppRun.tap(activity, "Order");
            String show = activity.getString(de.brilaro.cewe.applib.core.R.string.check_goto_first_page);
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> AppRun.screenTexts(activity).contains(show), 60));
            assertFalse(AppRun.screenTexts(activity).contains(activity.getString(de.brilaro.cewe.applib.core.R.string.check_ppm_order_anyway)));
            assertTrue(run.controller().getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders().stream()
                    .noneMatch(o -> postcard.getId().equals(o.getContentId())));
            AppRun.tap(activity, show);
            // the recipient is entered in the editor's form, then the order passes
            AppRun.tap(activity, activity.getString(de.brilaro.cewe.applib.core.R.string.editor_postcard_recipient));
            AppRun.type(activity, "First name", "Hans");
            AppRun.type(activity, "Last name", "Meier");
            AppRun.type(activity, "Street", "Bahnhofstr.");
            AppRun.type(activity, "House number", "7");
            AppRun.type(activity, "Postcode", "26122");
            AppRun.type(activity, "City", "Oldenburg");
            AppRun.press(activity, "OK");
            AreaHtmlWithAddress area = ((ProjectDocumentPostcard) postcard.getModel().get()).getArea(UID.ARTWORK_ADDRESS)
                    .getAbstraction(AreaHtmlWithAddress.class);
            assertEquals("Meier", area.getAddress().getLastname());
            // the address side shows the whole recipient in the address layout's rows
            assertTrue(area.getMarkup(), area.getMarkup().contains("Hans Meier") && area.getMarkup().contains("Bahnhofstr. 7"));
            assertTrue(AppRun.screenTexts(activity).toString(), ordered(run, activity, postcard));

            // the checkout's production: each manual of the set gives the production density, and the creative print's
            // documents (one a print) get it too
            for (CWProject<?> p : new CWProject<?>[]{poster, deco, screen, card, postcard}) {
                assertEquals(1, produced(ws, p).size());
            }
            assertEquals(CREATIVE, (int) produced(ws, creative).get(0).getArtId());

            // the device's back key in an editor goes where the editor's up button goes: to the screen before it
            make(run, activity, POSTER, UIS_EditorPoster.class);
            activity.onBackPressed();
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_Shoppingcart, 60));
            assertFalse(activity.isFinishing());
        }
    }
}
