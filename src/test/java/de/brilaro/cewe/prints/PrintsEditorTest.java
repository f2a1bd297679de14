package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.ProjectResourceAccessAdapter;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class PrintsEditorTest {
    private static final Id A = Id.create("photos", "a.jpg");
    private static final Id B = Id.create("photos", "b.jpg");

    /** A print list is saved as prints.json in the project store and read back with its ids. */
    @Test
    public void printsAreSavedAndLoaded() throws Exception {
        File dir = Files.createTempDirectory("prints").toFile();
        DataSource ds = VFS.subDataSource("prj", dir).get();

        PrintsEditor editor = PrintsEditor.createNew(null, Arrays.asList(A, B), "1234");
        editor.addPrint(A, "5678", 3);
        Result<None, DSErr> saved = ds.execute(DataSource.IsolationLevel.Best, tx -> editor.save(tx));
        assertTrue(saved.toString(), saved.isOk());
        assertTrue(new File(dir, "prints.json").isFile());

        PrintsEditor loaded = ds.execute(DataSource.IsolationLevel.Best, tx -> PrintsEditor.load(null, tx)).get();
        PrintCollection model = loaded.getModel();
        assertEquals(3, model.prints().size());
        assertEquals(2, loaded.groupById().get(A).size());
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(model.prints().get().get(0).id().get(),
                model.prints().get().get(1).id().get(), model.prints().get().get(2).id().get()));
        assertEquals(Integer.valueOf(3), loaded.groupByArticleId().get("5678").get(0).quantity().get());
    }

    /** Replacing an image through the resource view rewrites every print of it. */
    @Test
    public void resourceAccessRewritesPrints() {
        PrintsEditor editor = PrintsEditor.createNew(null, Arrays.asList(A, B, A), "1234");
        ProjectResourceAccess access = new ProjectResourceAccessAdapter(editor.getModel());
        for (ProjectResourceAccess.ResourceHolder h : access.getResources()) {
            if (h.getId().equals(A)) {
                h.setId(Id.create("cwcloud", "a"));
            }
        }
        assertFalse(editor.getResources().contains(A));
        assertEquals(2, editor.groupById().get(Id.create("cwcloud", "a")).size());
    }

    /** A print without article id is refused and the list stays unchanged. */
    @Test
    public void printWithoutArticleIsRefused() {
        PrintsEditor editor = PrintsEditor.createNew(null, Arrays.asList(A), "1234");
        try {
            editor.addPrint(B, null, 1);
            fail("print without article id accepted");
        } catch (RuntimeException expected) {
        }
        assertEquals(1, editor.getModel().prints().size());
    }
}
