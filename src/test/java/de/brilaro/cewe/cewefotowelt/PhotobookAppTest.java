package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator.UIS_AutoGenerator;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.wdg.android.AndroidGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.abstractions.dao.Id;

/**
 * A photo book from the assistant, and editing it, from the app's start: the start screen's
 * photo book (format, paper, cover), the title, the design style, the photos, the page count, then the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotobookAppTest {

    /** The design style "Summer" of the online assets stand-in's photo book category. */
    private static final String STYLE = "125110";

    @Test
    public void assistantMakesABookOfThePhotosAndOpensTheEditor() throws Exception {
        try (AppRun run = new AppRun()) {
            List<Id> photos = photos(6);
            Activity act = toEditor(run, photos);
            UIS_EditorPhotobook editor = (UIS_EditorPhotobook) run.screen();
            CWProjectBook book = (CWProjectBook) editor.getProject();
            ProjectDocumentBook doc = book.getModel().get();
            assertEquals(STYLE, doc.getDesignStyle());
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.screenTexts(act).contains("Summer 2026"));
            // every photo is laid out on a page
            Set<Id> placed = new HashSet<>();
            for (Group g : doc.getGroups()) {
                for (Area a : g.getSortedAreas()) {
                    AreaImage img = a.getAbstraction(AreaImage.class);
                    if (img != null && !img.isEmpty()) {
                        placed.add(img.getImage());
                    }
                }
            }
            assertEquals(new HashSet<>(photos), placed);
            // the book is in the workspace
            assertNotNull(run.controller().getWorkspace().load(CWProjectBook.class, book.getId()).get());
        }
    }

    @Test
    public void editorAddsEditsUndoesAndDeletesATextAndOrdersIntoTheCart() throws Exception {
        try (AppRun run = new AppRun()) {
            Activity act = toEditor(run, photos(4));
            UIS_EditorPhotobook editor = (UIS_EditorPhotobook) run.screen();
            ProjectDocumentBook doc = editor.getProject().getModel().get();
            int areas = doc.getAreaCount();

            assertNotNull(AppRun.screenTexts(act).toString(), AppRun.find(act, "Cover"));
            AppRun.tap(act, "Next page");
            assertNotNull(AppRun.screenTexts(act).toString(), AppRun.find(act, "Page 1"));
            AppRun.tap(act, "Text");
            String text = editor.getPrjEngineCtrl().getSelectedArea();
            assertNotNull(text);
            assertEquals(areas + 1, doc.getAreaCount());
            AppRun.tap(act, "Edit");
            View edit = null;
            for (View root : AppRun.windows(act)) {
                if (root instanceof ViewGroup && edit == null) {
                    edit = AppRun.firstEdit((ViewGroup) root);
                }
            }
            assertNotNull("no text field: " + AppRun.screenTexts(act), edit);
            ((EditText) edit).setText("Our summer");
            AppRun.tap(act, "OK");
            assertTrue(html(editor, text).contains("Our summer"));
            // the typed text shows (the new area was an empty placeholder until then)
            assertTrue(!editor.getProject().getModel().get().getArea(text).getAbstraction(AreaHtml.class).isEmpty());

            AppRun.tap(act, "Undo");
            assertTrue(!html(editor, text).contains("Our summer"));
            AppRun.tap(act, "Redo");
            assertTrue(html(editor, text).contains("Our summer"));

            // the text is selected again (as a tap on it does), then deleted
            editor.getPrjEngineCtrl().select(text);
            AppRun.tap(act, "Delete");
            assertTrue(!editor.getProject().getModel().get().hasArea(text));

            // the page gets another layout of the style for its photo, which it keeps; undo gives the old one back
            GroupId page = editor.getPrjEngineCtrl().getCurrentPrjGrpId();
            List<String> before = imageAreas(editor, page);
            Set<Id> photosBefore = photosOn(editor, page);
            assertEquals(1, before.size());
            AppRun.tap(act, "Layout");
            assertTrue(waitFor(() -> !imageAreas(editor, page).equals(before), 20));
            assertEquals(photosBefore, photosOn(editor, page));
            AppRun.tap(act, "Undo");
            assertEquals(before, imageAreas(editor, page));

            // the page's photo becomes the background of the spread
            editor.getPrjEngineCtrl().select(before.get(0));
            AppRun.tap(act, "Background");
            ProjectDocumentBook now = editor.getProject().getModel().get();
            assertEquals(photosBefore, Collections.singleton(PageProperties.getBackgroundArea(now, page, PlaneType.LeftPageBleed).getBackground()));
            assertEquals(photosBefore, Collections.singleton(PageProperties.getBackgroundArea(now, page, PlaneType.RightPageBleed).getBackground()));

            // the photo gets an effect
            AppRun.tap(act, "Effects");
            AppRun.tap(act, "Black and white");
            AreaImage photo = editor.getProject().getModel().get().getArea(before.get(0)).getAbstraction(AreaImage.class);
            assertEquals(1, photo.getImageEffects().size());

            // the order checks the book, then goes to the cart (or first shows what the check found)
            AppRun.tap(act, "Order");
            // the photos are small for A4: the check asks, the order goes on anyway
            assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "Order anyway") != null, 30));
            AppRun.tap(act, "Order anyway");
            assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> !(run.screen() instanceof UIS_EditorPhotobook), 30));
            AppRun.settle(3);
            // the cart holds the book
            assertTrue(String.valueOf(run.screen()), run.screen().getClass().getSimpleName().startsWith("UIS_Shoppingcart"));
            assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "Summer 2026") != null, 20));
        }
    }

    @Test
    public void aDestroyedRenderEngineLeavesNoListenerWithTheSources() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone().start();
            List<?> listeners = (List<?>) field(SM.get(), "mListeners");
            int before = listeners.size();
            new PRE_Cewe(run.controller(), ImageController.create(AndroidGraphics.getInstance(), run.controller().getGlobalVFSPool()),
                    AreaHelper.CreateWithoutProject(), null).destroy();
            assertEquals(before, listeners.size());
        }
    }

    private static List<String> imageAreas(UIS_EditorPhotobook editor, GroupId page) {
        List<String> ids = new ArrayList<>();
        for (Area a : editor.getProject().getModel().get().getGroup(page).getSortedAreas()) {
            if (a.getParentSubGroup().getId().isUser() && a.getAbstraction(AreaImage.class) != null) {
                ids.add(a.getId());
            }
        }
        return ids;
    }

    private static Set<Id> photosOn(UIS_EditorPhotobook editor, GroupId page) {
        Set<Id> photos = new HashSet<>();
        for (Area a : editor.getProject().getModel().get().getGroup(page).getSortedAreas()) {
            AreaImage img = a.getAbstraction(AreaImage.class);
            if (img != null && !img.isEmpty()) {
                photos.add(img.getImage());
            }
        }
        return photos;
    }

    private static String html(UIS_EditorPhotobook editor, String areaId) {
        ProjectDocumentBook doc = editor.getProject().getModel().get();
        String html = doc.getArea(areaId).getAbstraction(AreaHtml.class).getHtml();
        return html == null ? "" : html;
    }

    /** From the app's start to the editor of a new A4 book titled "Summer 2026" of the photos. */
    static Activity toEditor(AppRun run, List<Id> photos) throws Exception {
        run.setupDone();
        Activity act = run.start();
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "Photo books") != null, 60));
        AppRun.tap(act, "Photo books");
        AppRun.tap(act, "Photo book A4");
        AppRun.tap(act, "Digital print matt");
        AppRun.tap(act, "Hard cover");
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "Title of your photo book") != null, 20));
        ((EditText) AppRun.firstEdit((ViewGroup) act.getWindow().getDecorView())).setText("Summer 2026");
        AppRun.tap(act, "Next");
        assertTrue(String.valueOf(run.screen()), waitFor(() -> run.screen() instanceof UIS_AssistentStylePB_V2, 20));
        // the style grid shows the category's styles by name and preview; a tap opens the style's previews, whose
        // action button takes the style
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "Summer") != null, 30));
        AppRun.tap(act, "Summer");
        View take = (View) field(field(run.screen(), "mViewDesignChooser"), "mExpandedViewPager");
        assertTrue(waitFor(take::isShown, 20));
        ((View) field(take, "mAction")).performClick();
        assertTrue(String.valueOf(run.screen()), waitFor(() -> run.screen() instanceof UIS_AutoGenerator, 20));
        UIS_Photoselection<?, ?> selection = (UIS_Photoselection<?, ?>) run.screen();
        // the bar shows at once; as the screen opens, it restores the assistant's photos into the picker in the
        // background (clearing the picker's selection first): photos are picked after that, as a user would
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "0 selected") != null, 20));
        AppRun.settle(1);
        for (Id id : photos) {
            selection.getFilepicker().getSelection().select(id);
            AppRun.settle(0.3);
        }
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, photos.size() + " selected") != null, 20));
        tapActionButton(act);
        assertTrue(String.valueOf(run.screen()), waitFor(() -> run.screen() instanceof UIS_AutoGenConfigurePages, 20));
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> AppRun.find(act, "For " + photos.size() + " photos we suggest") != null, 20));
        tapActionButton(act);
        assertTrue(AppRun.screenTexts(act).toString(), waitFor(() -> run.screen() instanceof UIS_EditorPhotobook, 60));
        AppRun.settle(2);
        return act;
    }

    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        return AppRun.waitFor(condition, seconds);
    }

    /** Photos in the device's DCIM folder. */
    static List<Id> photos(int count) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        List<Id> ids = new ArrayList<>();
        Color[] colors = {Color.ORANGE, Color.BLUE, Color.GREEN, Color.RED};
        for (int i = 0; i < count; i++) {
            BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colors[i % colors.length]);
            g.fillRect(0, 0, 600, 400);
            g.dispose();
            File f = new File(dir, "book" + i + ".jpg");
            ImageIO.write(img, "jpg", f);
            ids.add(Id.create("local-fs", f.getAbsolutePath().substring(1).split("/")));
        }
        return ids;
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

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass's
            }
        }
        throw new NoSuchFieldException(name);
    }
}
