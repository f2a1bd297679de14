package de.brilaro.vfs.jkvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.brilaro.jkvc.SessionManager;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSJKVCTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesFoldersAndFilesInTheKeyValueStore() throws Exception {
        SessionManager.registerSessionProvider("vfs-kv", new ConcurrentHashMap<>());
        VFS_JKVC vfs = new VFS_JKVC("kv", "vfs-kv", tmp.newFolder("t"));

        VirtualDataObject photos = vfs.getRoot().getAbstraction(OperationCreate.class).createChild("photos", true);
        VirtualDataObject file = photos.getAbstraction(OperationCreate.class).createChild("a.txt", false);
        try (OutputStream out = file.getAbstraction(OperationStreamWrite.class).writeStream()) {
            out.write("kv content".getBytes(StandardCharsets.UTF_8));
        }

        VirtualDataObject again = vfs.wrap(VFSURI.create("kv", "/photos/a.txt"));
        try (InputStream in = again.getAbstraction(OperationStreamRead.class).readStream()) {
            assertEquals("kv content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // the local copy is written from the store and checked against its hash
        assertEquals("kv content", new String(Files.readAllBytes(
                again.getAbstraction(OperationLocalFile.class).getFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("photos", again.getParent().getId());
        assertEquals(1, vfs.getRoot().getChildren().size());

        photos.getAbstraction(OperationDelete.class).delete();
        assertEquals(0, vfs.getRoot().getChildren().size());
        assertNull(vfs.getRoot().getChild("photos"));
        try {
            vfs.wrap(VFSURI.create("kv", "/photos/a.txt"));
            fail("deleted with its folder");
        } catch (FileSystemException expected) {
        }
        try {
            vfs.getRoot().getAbstraction(OperationCreate.class).createChild("x", false);
            vfs.getRoot().getAbstraction(OperationCreate.class).createChild("x", true);
            fail("duplicate child");
        } catch (FileSystemException expected) {
        }
    }

    @Test
    public void closingTheWriteStreamTwiceStoresItOnce() throws Exception {
        SessionManager.registerSessionProvider("vfs-kv2", new ConcurrentHashMap<>());
        VFS_JKVC vfs = new VFS_JKVC("kv2", "vfs-kv2", tmp.newFolder("t"));
        VirtualDataObject file = vfs.getRoot().getAbstraction(OperationCreate.class).createChild("a.txt", false);
        try (OutputStream out = file.getAbstraction(OperationStreamWrite.class).writeStream()) {
            out.write("closed twice".getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        try (InputStream in = file.getAbstraction(OperationStreamRead.class).readStream()) {
            assertEquals("closed twice", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
