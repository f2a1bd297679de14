package de.brilaro.cewe.project.mps2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Import of a project of the 2014 app (a folder with current/meta and current/data) into the
 * workspace; the prints list of that time (prints.xml) is migrated to prints.json on load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LegacyImportTest {

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File legacyProject(File parent, String type) throws Exception {
        File prj = new File(parent, "OldPrints");
        write(new File(prj, "current/meta/summary.xml"), "<summary><entry name='PROJECTMANAGER_ID' value='" + type + "'/>"
                + "<entry name='TITLE' value='Old prints'/><entry name='LASTUPDATED_AT' value='1400000000000'/></summary>");
        write(new File(prj, "current/data/prints.xml"), "<prints><print articleId='1234' quantity='2' uri='vfs://photos/a.jpg'/>"
                + "<print articleId='5678' uri='vfs://photos/b.jpg'/></prints>");
        new File(prj, "current/extra").mkdirs();
        return prj;
    }

    private static CWWorkspace workspace() throws Exception {
        CWResources res = (CWResources) Proxy.newProxyInstance(LegacyImportTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create() : null);
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), res, DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectXTCIPrints.class);
        return ws;
    }

    /** The legacy folder is found by the scanner and imported; its prints come back in the current format. */
    @Test
    public void legacyPrintsProjectIsImported() throws Exception {
        File old = Files.createTempDirectory("legacy").toFile();
        File prj = legacyProject(old, "PHOTO_DESK_XTCI");
        assertTrue(new MPS_2014().isWorkspaceImportNeeded(Collections.singletonList(old)));

        CWWorkspace ws = workspace();
        List<String> ids = ws.importArchive(prj);
        assertEquals(1, ids.size());

        CWProjectXTCIPrints loaded = (CWProjectXTCIPrints) ws.load(ids.get(0)).get();
        assertEquals("Old prints", loaded.getDisplayName());
        PrintsEditor editor = loaded.getEditor();
        assertEquals(2, loaded.getModel().get().prints().size());
        assertEquals(Integer.valueOf(2), editor.groupById().get(Id.create("photos", "a.jpg")).get(0).quantity().get());
        loaded.destroy();
    }

    /** A legacy project of a type no class is registered for is skipped (its id is null). */
    @Test
    public void unregisteredLegacyTypeIsSkipped() throws Exception {
        File old = Files.createTempDirectory("legacy").toFile();
        File prj = legacyProject(old, "cwposter");
        assertEquals(Collections.singletonList(null), workspace().importArchive(prj));
        assertTrue(prj.isDirectory());
        assertFalse(new MPS_2014().isWorkspaceImportNeeded(Collections.singletonList(prj)));
    }
}
