package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.Streams;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class LocalFileDataSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsWritesListsCopiesAndMovesFiles() throws Exception {
        File root = tmp.newFolder("work");
        DataSource work = VFS.subDataSource("work", root).get();
        DataSourcePool pool = DataSourcePool.create(work);
        Path hello = Path.create("a", "hello.txt");

        assertTrue(DS.writeText(work, hello, "UTF-8", "hello").isOk());
        assertEquals("hello", DS.readText(work, hello, "UTF-8").get());
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(new File(root, "a/hello.txt").toPath()), "UTF-8"));

        List<String> names = new ArrayList<>();
        for (DTO dto : DS.list(work, Path.create("a")).get()) {
            names.add(dto.get(DTDisplayName.class).get());
        }
        assertEquals(List.of("hello.txt"), names);

        assertEquals(Long.valueOf(5), DS.copyBlob(work, hello, work, Path.create("b", "copy.txt")).get());
        Result<None, DSErr> moved = DS.move(work, DataSource.IsolationLevel.Default, Path.create("b", "copy.txt"), Path.create("b", "moved.txt"));
        assertTrue(moved.isOk());
        assertFalse(DS.exists(work, Path.create("b", "copy.txt")).get());
        assertTrue(DS.exists(work, Path.create("b", "moved.txt")).get());

        Id movedId = DS.get(work, Path.create("b", "moved.txt")).get().get(DTId.class).get();
        assertEquals(Id.create("work", "b", "moved.txt"), movedId);
        assertEquals("hello", DS.read(pool, movedId, in -> Result.ok(new String(Streams.readFully(in), "UTF-8"))).get());
    }

    @Test
    public void aMissingFileGivesResourceNotFound() throws Exception {
        File root = tmp.newFolder("empty");
        DataSource work = VFS.subDataSource("work", root).get();
        DataSourcePool pool = DataSourcePool.create(work);

        Result<String, DSErr> read = DS.readText(work, Path.create("nope.txt"), "UTF-8");
        assertTrue(read.isErr(DSErr.DSErrType.ResourceNotFound));
        assertTrue(read.getErr().getPath().isPresent());

        Result<byte[], DSErr> viaPool = pool.readBytes(Id.create("work", "nope.txt"));
        assertTrue(viaPool.isErr(DSErr.DSErrType.ResourceNotFound));

        Result<byte[], DSErr> unknownSource = pool.readBytes(Id.create("elsewhere", "x"));
        assertTrue(unknownSource.isErr(DSErr.DSErrType.ResourceNotFound));
        assertFalse(DS.exists(work, Path.create("nope.txt")).get());
    }
}
