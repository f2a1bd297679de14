package de.brilaro.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSQuery;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkspaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final WorkspaceIndexBuilder.WorkspaceIndexDefinition INDEX = WorkspaceIndexBuilder.declare("test")
            .add(Scrapers.createProjectNameScraper())
            .add(Scrapers.createProjectStatusScraper())
            .add(Scrapers.createProjectVersionScraper())
            .createDefinition();

    private static List<DTO> listNormal(DataSource index) {
        return DS.list(index, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
                DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(),
                DSQuery.SortingBuilder.none())).assertOk().get();
    }

    private static Result<None, DSErr> init(Project p, String name) {
        return p.run(tx -> Scrapers.writeProjectName(tx, name)
                .ifOk(none -> Scrapers.writeProjectStatus(tx, DTProjectStatus.ProjectStatus.Normal)));
    }

    @Test
    public void keepsProjectsInTheIndex() {
        File dir = tmp.getRoot();
        Workspace ws = Workspaces.fromDirectory(dir).assertOk().get();
        Project a = ws.getProjects().create().assertOk().get();
        init(a, "Book A").assertOk();
        Project b = ws.getProjects().create().assertOk().get();
        init(b, "Calendar B").assertOk();

        DataSource index = ws.getIndices().get(INDEX).assertOk().get();
        List<String> names = new ArrayList<>();
        for (DTO dto : listNormal(index)) {
            names.add(dto.get(DTDisplayName.class).assertOk().get());
            assertEquals(DTProjectHealthStatus.ProjectHealthStatus.OK, dto.get(DTProjectHealthStatus.class).assertOk().get());
        }
        names.sort(null);
        assertEquals("[Book A, Calendar B]", names.toString());

        // a commit re-scrapes its project into the open index
        init(b, "Calendar B2").assertOk();
        assertEquals(2, listNormal(index).size());
        assertTrue(listNormal(index).stream().anyMatch(dto -> "Calendar B2".equals(dto.get(DTDisplayName.class).assertOk().get())));

        // removal drops it from disk and index
        ws.getProjects().remove(b.getId()).assertOk();
        assertFalse(ws.getProjects().has(b.getId()).assertOk().get());
        assertEquals(1, listNormal(index).size());

        // the index was saved for the next start
        assertTrue(new File(new File(dir, "index"), "test_" + INDEX.getRevision()).isFile());

        // read again from that file, the index keeps the remaining project
        ws.getIndices().clear(Workspace.CacheLevel.MEMORY);
        List<DTO> reread = listNormal(ws.getIndices().get(INDEX).assertOk().get());
        assertEquals(1, reread.size());
        assertEquals("Book A", reread.get(0).get(DTDisplayName.class).assertOk().get());
    }

    @Test
    public void removingAProjectKeepsTheOthersOpen() {
        Workspace ws = Workspaces.fromDirectory(tmp.getRoot()).assertOk().get();
        Project a = ws.getProjects().create().assertOk().get();
        Project b = ws.getProjects().create().assertOk().get();
        ws.getProjects().remove(b.getId()).assertOk();
        // the open project is handed out again, not a second one on the same folder
        assertSame(a, ws.getProjects().get(a.getId()).assertOk().get());
    }

    @Test
    public void runsOnlyNewerMigrationsInOrder() {
        Workspace ws = Workspaces.fromDirectory(tmp.getRoot()).assertOk().get();
        String id = ws.getProjects().create().assertOk().get().getId();
        List<String> ran = new ArrayList<>();
        List<Migration> migrations = new ArrayList<>();
        migrations.add(Migration.create(tx -> { ran.add("dated"); return Result.none(); }, 2017, 2, 22, 15, 35, "dated"));
        migrations.add(Migration.createFromExplicitVersion(tx -> { ran.add("v2"); return Result.none(); }, 2, "two"));
        migrations.add(Migration.createFromExplicitVersion(tx -> { ran.add("v1"); return Result.none(); }, 1, "one"));

        Project p = ws.getProjects().get(id, migrations).assertOk().get();
        assertEquals("[v1, v2, dated]", ran.toString());
        assertEquals(migrations.get(2).getVersion(),
                (long) p.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectVersion).assertOk().get());

        ran.clear();
        ws.getProjects().get(id, migrations).assertOk();
        assertEquals("[]", ran.toString());

        // a failing migration stops the upgrade with its error
        migrations.add(Migration.createFromExplicitVersion(
                tx -> Result.err(new DSErr(DSErr.DSErrType.NoData, "broken")), Long.MAX_VALUE, "broken"));
        assertEquals(DSErr.DSErrType.NoData, ws.getProjects().get(id, migrations).getErr().getType());

        assertEquals(DSErr.DSErrType.ResourceNotFound, ws.getProjects().get("no-such-project").getErr().getType());
        assertTrue(Workspaces.fromDirectory(null).hasErr());
    }
}
