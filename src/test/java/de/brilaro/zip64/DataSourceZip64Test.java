package de.brilaro.zip64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;

public class DataSourceZip64Test {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void folderIntoZipAndBackOut() throws Exception {
        File src = mTmp.newFolder("src");
        write(new File(src, "project.ppm"), "<project/>");
        write(new File(src, "images/a.jpg"), "jpeg bytes");
        new File(src, "empty").mkdirs();
        File zip = new File(mTmp.getRoot(), "export.zip");

        DataSource srcDs = VFS.subDataSource("src", src).get();
        DataSourceZip64 out = new DataSourceZip64(zip);
        Result<Long, DSErr> copied = DS.copyDirectory(srcDs, Path.getRoot(), out, Path.getRoot(), null);
        assertTrue(String.valueOf(copied), copied.isOk());
        assertEquals(20L, (long) copied.get());
        out.destroy();

        File dst = mTmp.newFolder("dst");
        DataSourceZip64 in = new DataSourceZip64(zip);
        Result<Long, DSErr> back = DS.copyDirectory(in, Path.getRoot(), VFS.subDataSource("dst", dst).get(), Path.getRoot(), null);
        assertTrue(String.valueOf(back), back.isOk());
        in.destroy();
        assertArrayEquals("jpeg bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dst, "images/a.jpg").toPath()));
        assertArrayEquals("<project/>".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dst, "project.ppm").toPath()));
        assertTrue(new File(dst, "empty").isDirectory());
    }

    @Test
    public void refusesAFileThatIsNoZip() throws Exception {
        File notZip = mTmp.newFile("plain.txt");
        write(notZip, "just text");
        try {
            new DataSourceZip64(notZip);
            fail("no failure");
        } catch (ZipException expected) {
            // the file is no zip
        }
    }
}
