package de.brilaro.vfs.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VFSFilesystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsWritesListsAndDeletesLocalFiles() throws Exception {
        VFS_Filesystem vfs = VFS_Filesystem.getInstance();
        VirtualDataObject dir = vfs.wrap(VFSURI.create("local-fs", tmp.getRoot().getAbsolutePath()));
        OperationCreate create = dir.getAbstraction(OperationCreate.class);

        VirtualDataObject a = create.createChild("a.txt", false);
        create.createChild("B.txt", false);
        create.createChild("sub", true);
        try (OutputStream out = a.getAbstraction(OperationStreamWrite.class).writeStream()) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }

        List<String> names = new ArrayList<>();
        for (VirtualDataObject c : dir.getChildren()) {
            names.add(c.getId());
        }
        // case-sensitive name order: upper case first
        assertEquals("[B.txt, a.txt, sub]", names.toString());

        VirtualDataObject again = vfs.wrap(a.getURI());
        try (InputStream in = again.getAbstraction(OperationStreamRead.class).readStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(dir.getURI(), again.getParent().getURI());

        again.getAbstraction(OperationDelete.class).delete();
        assertFalse(new File(tmp.getRoot(), "a.txt").exists());
    }

    @Test
    public void deletingAFolderLeavesTheTargetOfALinkInside() throws Exception {
        File outside = tmp.newFolder("outside");
        File kept = new File(outside, "photo.jpg");
        assertTrue(kept.createNewFile());
        File sub = tmp.newFolder("sub");
        Files.createSymbolicLink(new File(sub, "link").toPath(), outside.toPath());
        VFS_Filesystem.getInstance().wrap(VFSURI.create("local-fs", sub.getAbsolutePath()))
                .getAbstraction(OperationDelete.class).delete();
        assertFalse(sub.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void readsImageSizeOfPictures() throws Exception {
        File png = new File(tmp.getRoot(), "pic.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        VirtualDataObject vdo = VFS_Filesystem.getInstance().wrap(VFSURI.create("local-fs", png.getAbsolutePath()));
        assertTrue(vdo.hasAbstraction(OperationImageSize.class));
        Dimension size = vdo.getAbstraction(OperationImageSize.class).getImageSize();
        assertEquals(30, size.getWidth());
        assertEquals(20, size.getHeight());
    }
}
