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
        prj.destroy();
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
