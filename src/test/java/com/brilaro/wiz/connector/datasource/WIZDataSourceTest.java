package com.brilaro.wiz.connector.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSTransactionCreateTag;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.cts.Capabilities;

public class WIZDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Result<String, DSErr> read(std.datasource.DataSourceTransaction tx, Path path) {
        return tx.getAbstraction(DSPathRead.class).get().read(path, in -> Result.ok(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    private static Result<None, DSErr> write(std.datasource.DataSourceTransaction tx, Path path, String text) {
        return tx.getAbstraction(DSPathWrite.class).get().write(path, out -> {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return Result.none();
        });
    }

    @Test
    public void writesCommitsAndASecondOpenSeesTheCommit() throws Exception {
        File folder = tmp.getRoot();
        WIZDataSource ds = WIZDataSource.createOrOpen("prj", folder).get();
        Result<String, DSErr> inTx = ds.execute(DataSource.IsolationLevel.Default, tx -> {
            tx.getAbstraction(DSTransactionUpdateMessage.class).get().setMessage("first pages");
            tx.getAbstraction(DSTransactionCreateTag.class).get().setTag("v1", "first release");
            write(tx, Path.create("pages", "p1.txt"), "page one").assertOk();
            return read(tx, Path.create("pages", "p1.txt"));
        });
        assertEquals("page one", inTx.get());
        ds.destroy();

        WIZDataSource again = WIZDataSource.createOrOpen("prj", folder).get();
        try {
            assertEquals("first release", again.getWiz().getTag("v1").getMessage());
            String tagged = again.getWiz().getTag("v1").getCommit().toString();
            again.execute(DataSource.IsolationLevel.Default, tx -> {
                Snapshot current = tx.getAbstraction(DSTransactionReverseCommit.class).get().getCurrent().get();
                assertEquals("first pages", current.getMessage());
                assertEquals(tagged, current.getId());
                return read(tx, Path.create("pages", "p1.txt"));
            }).ifOk(text -> {
                assertEquals("page one", text);
                return Result.none();
            }).assertOk();

            List<DTO> pages = DS.list(again, Path.create("pages")).get();
            assertEquals(1, pages.size());
            assertEquals("p1.txt", pages.get(0).get(DTDisplayName.class, null));
            assertEquals(Long.valueOf(8), pages.get(0).get(DTBlobSize.class, null));
        } finally {
            again.destroy();
        }
    }

    @Test
    public void everyGuaranteedAbstractionIsOffered() throws Exception {
        WIZDataSource ds = WIZDataSource.createOrOpen("prj", tmp.getRoot()).get();
        try {
            ds.execute(DataSource.IsolationLevel.Default, tx -> {
                for (Capabilities.Cap<Class<?>> cap : tx.getAbstraction(DSQuery.class).get().getCapabilities().get()
                        .getDataSourceAbstractions()) {
                    assertTrue(cap.get().getName(), tx.getAbstraction(cap.get()).isOk());
                }
                return Result.none();
            }).assertOk();
        } finally {
            ds.destroy();
        }
    }

    @Test
    public void failedTransactionsAndConflictsLeaveTheHeadAlone() throws Exception {
        WIZDataSource ds = WIZDataSource.createOrOpen("prj", tmp.getRoot()).get();
        try {
            ds.execute(DataSource.IsolationLevel.Default, tx -> {
                write(tx, Path.create("a.txt"), "a").assertOk();
                return write(tx, Path.create("b.txt"), "b");
            }).assertOk();
            String head = ds.getWiz().getHead("master").getCommit().toString();

            // an err result discards the transaction's writes
            Result<None, DSErr> failed = ds.execute(DataSource.IsolationLevel.Default, tx -> {
                write(tx, Path.create("c.txt"), "c").assertOk();
                return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, "stop"));
            });
            assertTrue(failed.hasErr());
            assertEquals(head, ds.getWiz().getHead("master").getCommit().toString());

            Result<None, DSErr> conflict = ds.execute(DataSource.IsolationLevel.Default, tx -> {
                assertTrue(read(tx, Path.create("c.txt")).isErr(DSErr.DSErrType.ResourceNotFound));
                DSPathMove move = tx.getAbstraction(DSPathMove.class).get();
                assertTrue(move.move(Path.create("a.txt"), Path.create("b.txt")).isErr(DSErr.DSErrType.NotUnique));
                return move.move(Path.create("a.txt"), Path.create("b.txt"), DSPathMove.StandardCopyOption.ReplaceExisting);
            });
            conflict.assertOk();
            ds.execute(DataSource.IsolationLevel.Default, tx -> {
                assertTrue(read(tx, Path.create("a.txt")).isErr(DSErr.DSErrType.ResourceNotFound));
                return read(tx, Path.create("b.txt"));
            }).ifOk(text -> {
                assertEquals("a", text);
                return Result.none();
            }).assertOk();
        } finally {
            ds.destroy();
        }
    }
}
