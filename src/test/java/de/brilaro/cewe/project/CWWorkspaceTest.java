package de.brilaro.cewe.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Robolectric: the workspace's executors detect the platform through android.os.Build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CWWorkspaceTest {

    /** Resources that offer an empty resource pool only (a prints project needs no more). */
    static CWResources resources() {
        return (CWResources) Proxy.newProxyInstance(CWWorkspaceTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create() : null);
    }

    static CWWorkspace open(File root) {
        CWWorkspace ws = CWWorkspace.open(root, resources(), DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectXTCIPrints.class);
        return ws;
    }

    /** A prints project is created, filled and saved, and a reopened workspace loads it by id. */
    @Test
    public void projectIsCreatedSavedAndLoaded() throws Exception {
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = open(root);
        CWProjectXTCIPrints created = ws.create(CWProjectXTCIPrints.class, "Holiday", DTProjectStatus.ProjectStatus.Normal).get();
        String id = created.getId();
        created.initEmpty("Holiday 2026", Arrays.asList(Id.create("photos", "a.jpg"), Id.create("photos", "b.jpg")), "1234");
        created.getEditor().addPrint(Id.create("photos", "c.jpg"), "5678", 2);
        assertTrue(created.save(CWProject.SafeKind.User).isOk());
        created.destroy();

        CWWorkspace reopened = open(root);
        assertTrue(reopened.has(id).get());
        Result<? extends CWProject<?>, DSErr> loaded = reopened.load(id);
        assertTrue(loaded.toString(), loaded.isOk());
        CWProjectXTCIPrints prj = (CWProjectXTCIPrints) loaded.get();
        PrintCollection model = prj.getModel().get();
        assertEquals(3, model.prints().size());
        assertEquals("Holiday 2026", prj.getDisplayName());
        assertEquals(Arrays.asList(1234, 5678), prj.getArticleIds());
        assertEquals(CWProjectXTCIPrints.ID, prj.getProjectModelKind());
        // the project meta keep the ordered articles (meta/articles.json)
        DTArticles articles = prj.getData().execute(std.datasource.DataSource.IsolationLevel.Best,
                tx -> CWProjectIndex.readProjectArticles(tx)).get();
        assertEquals(Arrays.asList("1234"), articles.getValue().getArticleIds());
        prj.destroy();
    }

    /** A project exported as archive is imported again as a new project with the same prints. */
    @Test
    public void exportedArchiveIsImportedAgain() throws Exception {
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = open(root);
        CWProjectXTCIPrints created = ws.create(CWProjectXTCIPrints.class, "Export", DTProjectStatus.ProjectStatus.Normal).get();
        created.initEmpty("Export", Arrays.asList(Id.create("photos", "a.jpg")), "1234");
        String id = created.getId();
        created.destroy();

        File archive = new File(Files.createTempDirectory("out").toFile(), "export.awiz");
        java.util.List<Float> steps = new java.util.ArrayList<>();
        Result<?, DSErr> exported = ws.exportProject(id, archive, new std.concurrent.Progress<Float>() {
            @Override
            public void publishProgress(Float p) {
                steps.add(p);
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        }, null);
        assertTrue(exported.toString(), exported.isOk());
        assertTrue(archive.isFile());
        assertFalse(steps.isEmpty());

        java.util.List<String> ids = ws.importArchive(archive);
        assertEquals(1, ids.size());
        CWProjectXTCIPrints imported = (CWProjectXTCIPrints) ws.load(ids.get(0)).get();
        assertEquals(1, imported.getModel().get().prints().size());
        assertFalse(id.equals(imported.getId()));
        imported.destroy();
    }

    /** An unknown id and a project of an unregistered kind are not loaded; a removed project is gone. */
    @Test
    public void unknownAndRemovedProjectsAreNotLoaded() throws Exception {
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = open(root);
        assertFalse(ws.load("no-such-project").isOk());

        CWProjectXTCIPrints created = ws.create(CWProjectXTCIPrints.class, "x", DTProjectStatus.ProjectStatus.Normal).get();
        String id = created.getId();
        created.destroy();

        CWWorkspace other = CWWorkspace.open(root, resources(), DataSourcePool.create(), "device-2").get();
        assertFalse(other.load(id).isOk());

        assertTrue(ws.remove(id).isOk());
        assertFalse(ws.has(id).get());
    }
}
