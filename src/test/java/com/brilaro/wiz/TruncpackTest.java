package com.brilaro.wiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TruncpackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropsWhatNoRefReaches() throws Exception {
        File folder = tmp.getRoot();
        List<Hash> commits = TestRepos.build(folder);
        Wiz wiz = Wiz.createOrOpen(folder);
        try {
            assertEquals(0f, wiz.getFragmentation().getScore(), 0f);

            // the branch goes back to the first commit; only tags v1, v2 still keep the later ones
            wiz.setHead("master", commits.get(0));
            wiz.removeTag("v1");
            wiz.removeTag("v2");
            new File(folder, "refs/lists/" + io.Base64.encode(std.Strings.toModifiedUTF8("releases"))).delete();
            Fragmentation f = wiz.getFragmentation();
            assertEquals(1f, f.getScore(), 0f);

            wiz.truncpack();
            assertEquals(1, wiz.getPackFiles().size());
            assertEquals(0f, wiz.getFragmentation().getScore(), 0f);
            assertNotNull(wiz.getReader().getCommit(commits.get(0)));
            assertNull(wiz.getReader().getCommit(commits.get(2)));
            assertTrue(Scandisk.fsck(wiz.getOptions(), new File(folder, "packs/" + wiz.getPackFiles().get(0).getId())).isOk());
        } finally {
            wiz.destroy();
        }
    }
}
