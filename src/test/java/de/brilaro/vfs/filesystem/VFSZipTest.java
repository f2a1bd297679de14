package de.brilaro.vfs.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(VirtualDataObject file, String text) throws IOException {
        try (OutputStream out = file.getAbstraction(OperationStreamWrite.class).writeStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void writesAZipAndReadsItBack() throws Exception {
        File zip = tmp.newFile("out.zip");
        VFS_ZipFileWriteOnly w = new VFS_ZipFileWriteOnly("zw", zip, false);
        OperationCreate root = w.getRoot().getAbstraction(OperationCreate.class);
        write(root.createChild("readme.txt", false), "top");
        VirtualDataObject docs = root.createChild("docs", true);
        write(docs.getAbstraction(OperationCreate.class).createChild("a.txt", false), "inside docs");
        assertEquals("/docs/a.txt", w.wrap(VFSURI.create("zw", "/docs/a.txt")).getURI().getPath());
        w.destroy();

        VFS_ZipFileReadOnly r = new VFS_ZipFileReadOnly("zr", zip);
        assertEquals(2, r.getRoot().getChildren().size());
        VirtualDataObject a = r.wrap(VFSURI.create("zr", "/docs/a.txt"));
        try (InputStream in = a.getAbstraction(OperationStreamRead.class).readStream()) {
            assertEquals("inside docs", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(11, a.getAbstraction(OperationMeta.class).getBlobSize());
        assertEquals("docs", a.getParent().getId());
        assertNull(r.getRoot().getParent());
        r.destroy();
    }

    @Test
    public void refusesWhatTheArchiveCannotDo() throws Exception {
        File zip = tmp.newFile("bad.zip");
        VFS_ZipFileWriteOnly w = new VFS_ZipFileWriteOnly("zw", zip, true);
        VirtualDataObject f = w.getRoot().getAbstraction(OperationCreate.class).createChild("x.bin", false);
        write(f, "1");
        try {
            f.getAbstraction(OperationStreamWrite.class).writeStream();
            fail("second write");
        } catch (IOException expected) {
        }
        try {
            w.getRoot().getAbstraction(OperationCreate.class).createChild("x.bin", false);
            fail("duplicate child");
        } catch (FileSystemException expected) {
        }
        try {
            f.getAbstraction(OperationStreamRead.class);
            fail("a write-only entry cannot be read");
        } catch (UnkownAbstractionException expected) {
        }
        w.destroy();

        VFS_ZipFileReadOnly r = new VFS_ZipFileReadOnly("zr", zip);
        try {
            r.wrap(VFSURI.create("zr", "/missing.txt"));
            fail("missing entry");
        } catch (FileSystemException expected) {
        }
        try {
            r.wrap(VFSURI.create("other", "/x.bin"));
            fail("foreign uri");
        } catch (FileSystemException expected) {
        }
        r.destroy();
    }
}
