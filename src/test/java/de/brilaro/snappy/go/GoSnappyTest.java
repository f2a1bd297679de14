package de.brilaro.snappy.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.TestRepos;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

public class GoSnappyTest {
    @Test
    public void nativeCodecCompressesTheStore() throws Exception {
        // the build puts libGoSnappy.so into <buildDir>/native, next to <buildDir>/classes
        File classes = new File(GoSnappy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File nativeDir = new File(classes.getParentFile(), "native");
        String[] res = TestRepos.runJava(new File("."), Collections.singletonList("-Djava.library.path=" + nativeDir),
                GoSnappyCheck.class.getName());
        assertEquals(res[1], "0", res[0]);
        assertTrue(res[1], res[1].contains("go true java true"));
        assertTrue(res[1], res[1].contains("bad input: failed to uncompress"));
        String[] sizes = res[1].split("\n")[0].split(" ");
        assertTrue(res[1], Long.parseLong(sizes[3]) < Long.parseLong(sizes[1]) / 10);
    }
}
