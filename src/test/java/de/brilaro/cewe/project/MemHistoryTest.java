package de.brilaro.cewe.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;

import org.junit.Test;

public class MemHistoryTest {

    /** Undo history: each pushed document state is kept as its own copy and comes back by undo/redo. */
    @Test
    public void undoAndRedoRestoreDocumentCopies() {
        MemHistory history = new MemHistory(32, new MemHistory.CopyConstructorHistorySerializer());
        ProjectDocumentBook book = ProjectDocumentBook.createEmpty();
        book.addGroup(GroupId.Cover);
        HistoryDescriptor first = history.pushVersion(book, "empty cover");

        book.addArea(GroupId.Cover, SubGroupId.USER(), "photo", AreaType.Image);
        history.pushVersion(book, "photo added");
        assertTrue(history.canUndo());

        HistoryDescriptor back = history.undo();
        assertEquals(first.getAnnotation(), back.getAnnotation());
        ProjectDocumentBook restored = (ProjectDocumentBook) history.readVersion(back);
        assertNotSame(book, restored);
        assertEquals(0, restored.getAreaCount());
        assertNull(history.undo());

        ProjectDocumentBook again = (ProjectDocumentBook) history.readVersion(history.redo());
        assertEquals(1, again.getAreaCount());
        assertFalse(history.canRedo());
    }

    /** A full history undone to its oldest state keeps that state undoable after the next edit. */
    @Test
    public void editAfterUndoingAFullHistoryKeepsTheOldestState() {
        MemHistory history = new MemHistory(2, new MemHistory.CopyConstructorHistorySerializer());
        ProjectDocumentBook book = ProjectDocumentBook.createEmpty();
        book.addGroup(GroupId.Cover);
        HistoryDescriptor first = history.pushVersion(book, "empty cover");
        for (String name : new String[]{"a", "b"}) {
            book.addArea(GroupId.Cover, SubGroupId.USER(), name, AreaType.Image);
            history.pushVersion(book, name);
        }
        while (history.canUndo()) {
            history.undo();
        }
        book.addArea(GroupId.Cover, SubGroupId.USER(), "d", AreaType.Image);
        history.pushVersion(book, "d");

        assertEquals(first, history.undo());
    }

    /** A model without a static createCopy of its own class cannot go into the history. */
    @Test
    public void modelWithoutCreateCopyIsRefused() {
        MemHistory history = new MemHistory(4, new MemHistory.CopyConstructorHistorySerializer());
        try {
            history.pushVersion(new StringBuilder("no copy"), "x");
            fail("expected HistoryException");
        } catch (HistoryException expected) {
        }
    }
}
