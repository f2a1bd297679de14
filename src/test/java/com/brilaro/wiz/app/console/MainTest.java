package com.brilaro.wiz.app.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.TestRepos;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] wiz(File dir, String... args) throws Exception {
        return TestRepos.runJava(dir, Collections.emptyList(), Main.class.getName(), args);
    }

    @Test
    public void commandsInARepository() throws Exception {
        File work = tmp.newFolder("work");
        List<Hash> commits = TestRepos.build(new File(work, ".wiz"));
        File sub = new File(work, "deeper/down");
        sub.mkdirs();
        Wiz repo = Wiz.createOrOpen(new File(work, ".wiz"));
        NodeCommit.Commit last = repo.getReader().getCommit(commits.get(2));
        repo.destroy();

        assertTrue(wiz(sub, "version")[1].startsWith("wiz version 0.1.0 Alpha ("));
        assertTrue(wiz(sub, "help")[1].startsWith("usage: wiz [--version] <command> [<args>]"));
        assertTrue(wiz(sub, "frobnicate")[1].startsWith("usage: wiz"));

        String[] status = wiz(sub, "status");
        assertEquals("0", status[0]);
        assertEquals("", status[1]);

        assertEquals(commits.get(2) + " refs/heads/master\n"
                + commits.get(0) + " refs/tags/v0\n"
                + commits.get(1) + " refs/tags/v1\n"
                + commits.get(2) + " refs/tags/v2\n"
                + commits.get(0) + " refs/lists/v0\n"
                + commits.get(2) + " refs/lists/v2\n", wiz(sub, "show-ref")[1]);

        String byTree = wiz(sub, "ls-tree", last.getTree().toString())[1];
        assertTrue(byTree, byTree.matches("Tree [0-9a-f]{64}\tdocs\nBlob [0-9a-f]{64}\tphoto.bin\n"));
        assertEquals(byTree, wiz(sub, "ls-tree", commits.get(2).toString())[1]);
        assertEquals("fatal: not a tree object\n", wiz(sub, "ls-tree", "00ff")[1]);

        String fsck = wiz(sub, "fsck")[1];
        assertTrue(fsck, fsck.contains("Checking pack files: 3"));
        assertFalse(fsck, fsck.contains("Failed"));
        // per pack: 2 blobs, 1 hash list, 3 blocks, 2 trees, 1 commit, the index
        assertTrue(fsck, fsck.contains("        30 Nodes"));
        assertTrue(fsck, fsck.contains("master -> " + commits.get(2)));
    }

    @Test
    public void fsckReportsADamagedPack() throws Exception {
        File work = tmp.newFolder("work");
        List<Hash> commits = TestRepos.build(new File(work, ".wiz"));
        File damaged = TestRepos.damagePackOf(new File(work, ".wiz"), commits.get(1));

        String fsck = wiz(work, "fsck")[1];
        assertTrue(fsck, fsck.contains("Failed: " + damaged));
        assertTrue(fsck, fsck.contains("checksum mismatch"));
        assertTrue(fsck, fsck.contains("        20 Nodes"));
    }

    @Test
    public void outsideARepository() throws Exception {
        File nowhere = tmp.newFolder("nowhere");
        for (String cmd : new String[]{"status", "show-ref", "fsck"}) {
            String[] res = wiz(nowhere, cmd);
            assertEquals("1", res[0]);
            assertEquals("fatal: Not a wiz repository (or any of the parent directories): .wiz\n", res[1]);
        }
        // no id: usage, and the repository is never looked for
        assertEquals("usage: wiz ls-tree <tree-ish>\n", wiz(nowhere, "ls-tree")[1]);
    }
}
