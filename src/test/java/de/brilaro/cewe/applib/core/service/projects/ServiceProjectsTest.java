package de.brilaro.cewe.applib.core.service.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Optional;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The projects service on a workspace with two prints projects: its queued jobs duplicate, rename,
 * delete and export projects and report their status on the broadcasting bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceProjectsTest {

    /** Status reports of one project's jobs, as the workspace screen receives them. */
    static final class Progress implements ServiceProjectProgress {
        final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<>();

        @Override
        public void onProgress(String projectId, QueueJobKind kind, float progress) {
        }

        @Override
        public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {
            statuses.add(kind + " " + status);
        }

        void await(String expected) throws InterruptedException {
            while (true) {
                String s = statuses.poll(20, TimeUnit.SECONDS);
                if (s == null) {
                    throw new AssertionError("no " + expected);
                }
                if (s.endsWith("FAILED")) {
                    throw new AssertionError(s + " instead of " + expected);
                }
                if (s.equals(expected)) {
                    return;
                }
            }
        }
    }

    private static CWWorkspace workspace(File root) {
        CWResources resources = (CWResources) Proxy.newProxyInstance(ServiceProjectsTest.class.getClassLoader(),
                new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create() : null);
        CWWorkspace ws = CWWorkspace.open(root, resources, DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectXTCIPrints.class);
        return ws;
    }

    private static String project(CWWorkspace ws, String name) throws Exception {
        CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, name, DTProjectStatus.ProjectStatus.Normal).get();
        p.initEmpty(name, Collections.singletonList(Id.create("photos", name + ".jpg")), "1234");
        assertTrue(p.save(CWProject.SafeKind.User).isOk());
        String id = p.getId();
        p.destroy();
        return id;
    }

    private static List<String> names(CWWorkspace ws) {
        ws.clearIndexCache();
        List<String> names = new ArrayList<>();
        for (DTO dto : DS.list(ws.getIndex().get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
                DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(),
                DSQuery.SortingBuilder.none())).get()) {
            names.add(dto.get(DTDisplayName.class, ""));
        }
        Collections.sort(names);
        return names;
    }

    private static Progress listen(ServiceProjects sp, String projectId) {
        Progress p = new Progress();
        MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(sp.getBroadcastingId(projectId),
                ServiceProjectProgress.class, p);
        return p;
    }

    @Test
    public void jobsDuplicateRenameDeleteAndExportProjects() throws Exception {
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = workspace(root);
        String holiday = project(ws, "Holiday");
        String garden = project(ws, "Garden");
        ServiceProjects sp = new ServiceProjects(ws, new Cart(), Files.createTempDirectory("queue").toFile());
        Progress holidayJobs = listen(sp, holiday);
        Progress gardenJobs = listen(sp, garden);

        sp.clone(holiday, Optional.some("Copy of %s"));
        holidayJobs.await("CLONE SUCCESS");
        assertEquals(List.of("Copy of Holiday", "Garden", "Holiday"), names(ws));

        sp.rename(garden, "Garden 2026");
        gardenJobs.await("RENAME SUCCESS");
        assertEquals("Garden 2026", ws.load(garden).get().getDisplayName());

        sp.delete(holiday, false);
        holidayJobs.await("DELETE SUCCESS");
        assertFalse(ws.has(holiday).get());
        assertEquals(List.of("Copy of Holiday", "Garden 2026"), names(ws));

        File archive = new File(Files.createTempDirectory("export").toFile(), "garden.awiz");
        sp.export(garden, archive, false);
        gardenJobs.await("EXPORT SUCCESS");
        assertTrue(archive.length() > 0);
        assertEquals(1, ws.importArchive(archive).size());
        assertEquals(List.of("Copy of Holiday", "Garden 2026", "Garden 2026"), names(ws));
        sp.destroy();
    }

    @Test
    public void deleteTakesTheProjectsOrdersOutOfTheCart() throws Exception {
        CWWorkspace ws = workspace(Files.createTempDirectory("ws").toFile());
        String holiday = project(ws, "Holiday");
        String garden = project(ws, "Garden");
        Cart cart = new Cart();
        cart.getOrders().add(new Order(holiday, 1));
        cart.getOrders().add(new Order(garden, 1));
        cart.getOrders().add(new Order(holiday, 2));
        ServiceProjects sp = new ServiceProjects(ws, cart, Files.createTempDirectory("queue").toFile());
        Progress holidayJobs = listen(sp, holiday);

        sp.delete(holiday, false);
        holidayJobs.await("DELETE SUCCESS");
        assertEquals(1, cart.getOrders().size());
        assertEquals(garden, cart.getOrders().get(0).getContentId());
        sp.destroy();
    }
}
