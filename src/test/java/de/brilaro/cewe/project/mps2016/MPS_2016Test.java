package de.brilaro.cewe.project.mps2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MPS_2016Test {

    private static File zip(String... entries) throws Exception {
        File f = File.createTempFile("archive", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                out.write(e.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    /** A zipped project store is told apart from other zips and unpacked into the target folder. */
    @Test
    public void cwx2ArchiveIsDetectedAndUnpacked() throws Exception {
        File archive = zip("refs/heads/bWFzdGVy", "objects/ab/cdef");
        assertTrue(MPS_2016.isCWX2(archive));
        assertFalse(MPS_2016.isCWX2(zip("project.xml")));
        assertFalse(MPS_2016.isAWIZ(archive));

        File dst = Files.createTempDirectory("cwx2").toFile();
        assertTrue(MPS_2016.unzip(archive, dst).isOk());
        assertEquals("objects/ab/cdef", new String(Files.readAllBytes(new File(dst, "objects/ab/cdef").toPath()), StandardCharsets.UTF_8));
    }

    /** An entry leaving the target folder is refused. */
    @Test
    public void entryOutsideTargetIsRefused() throws Exception {
        File dst = Files.createTempDirectory("cwx2").toFile();
        assertFalse(MPS_2016.unzip(zip("refs/x", "../escaped.txt"), dst).isOk());
        assertFalse(new File(dst.getParentFile(), "escaped.txt").exists());
    }
}
