package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.history.History;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.abstractions.dao.Id;

/**
 * Editing a photo book: a photo is moved with the finger through the editor's touch
 * engine and a text is typed; undo and redo walk through the project's history, the changes are
 * there after the project is saved and opened again, and the project check reports the empty
 * text area left on the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookEditingTest {

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void movedPhotoAndTypedTextSurviveUndoRedoAndReopening() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        CWWorkspace ws = PhotobookAutogeneratorTest.workspace(dir);
        CWProjectBook book = PhotobookAutogeneratorTest.generate(ws, PhotobookAutogeneratorTest.photos(dir));
        History history = book.getHistoryProvider(book);
        history.pushVersion(book.getModel().get(), HistoryAction.LOAD.name());

        // the editor's touch engine on the first inner spread, shown at a fifth of its size
        GroupId spread = GroupId.getDoublePage(1);
        PTE_Cewe touch = new PTE_Cewe(RuntimeEnvironment.getApplication(), AndroidGraphics.getInstance(), 2048, 1f,
                AreaHelper.CreateWithProject(book), new SnapController(0), null);
        touch.setProject(book);
        touch.setProjectGroup(spread);
        touch.setViewPort(1000, 600);
        touch.setViewMatrix(0.2f, 10, 20);
        touch.setListener(new PTE_Cewe.ListenerTouch() {
            @Override
            public void onAreaSelected(String areaId) {
            }

            @Override
            public void onAreaChanged(String areaId, HistoryAction action) {
                try {
                    history.pushVersion(book.getModel().get(), action.name());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onInvalidate() {
            }
        });

        Area photo = null;
        for (Area a : book.getModel().get().getGroup(spread).getSortedAreas()) {
            if (a.getAbstraction(AreaImage.class) != null && !a.getAbstraction(AreaImage.class).isEmpty()) {
                photo = a;
            }
        }
        assertNotNull(photo);
        String photoId = photo.getId();
        float left = photo.getLeft();
        float x = 10 + (photo.getLeft() + photo.getWidth() / 2) * 0.2f, y = 20 + (photo.getTop() + photo.getHeight() / 2) * 0.2f;
        touch.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(photoId, touch.getSelectedArea());
        touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 30, y));
        touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 60, y));
        touch.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 60, y));
        // 60 pixels at a fifth are 300 units
        assertEquals(left + 300, book.getModel().get().getArea(photoId).getLeft(), 0.5f);

        // a text typed into a new text area
        Area text = book.getModel().get().addArea(spread, SubGroupId.USER(), AreaType.Html);
        text.set(new RectF(100, 100, 900, 300));
        String textId = text.getId();
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class));
        editor.setText("Beach days");
        editor.invalidate();
        history.pushVersion(book.getModel().get(), HistoryAction.TEXT_CHANGED.name());

        // undo twice: no text, the photo back; redo twice: both again
        assertTrue(book.restoreFromHistory(history.undo()));
        assertFalse(book.getModel().get().hasArea(textId));
        assertTrue(book.restoreFromHistory(history.undo()));
        assertEquals(left, book.getModel().get().getArea(photoId).getLeft(), 0.5f);
        assertTrue(book.restoreFromHistory(history.redo()));
        assertTrue(book.restoreFromHistory(history.redo()));
        assertEquals(left + 300, book.getModel().get().getArea(photoId).getLeft(), 0.5f);
        assertTrue(book.getModel().get().getArea(textId).getAbstraction(AreaHtml.class).getHtml().contains("Beach days"));

        // an empty text area is what the check before ordering reports
        Area empty = book.getModel().get().addArea(spread, SubGroupId.USER(), AreaType.Html);
        empty.set(new RectF(100, 400, 900, 500));
        empty.getAbstraction(AreaHtml.class).setEmpty(true);
        assertTrue(book.save(CWProject.SafeKind.User).isOk());
        List<Issue> issues = book.check(null, null);
        boolean reported = false;
        for (Issue i : issues) {
            reported |= i instanceof AreaEmptyIssue && ((AreaEmptyIssue) i).getArea().getId().equals(empty.getId());
        }
        assertTrue(issues.toString(), reported);

        String id = book.getId();
        book.destroy();
        CWProjectBook again = ws.load(CWProjectBook.class, id).get();
        assertEquals(left + 300, again.getModel().get().getArea(photoId).getLeft(), 0.5f);
        assertTrue(again.getModel().get().getArea(textId).getAbstraction(AreaHtml.class).getHtml().contains("Beach days"));
        again.destroy();
    }
}
