package com.brilaro.wiz.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.Scandisk;
import com.brilaro.wiz.TestRepos;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Hash commitFile(Wiz wiz, String name, String text) throws IOException {
        Hash head = wiz.getHead("master").getCommit();
        Stage stage = wiz.getStages().create();
        UnionStage us = new UnionStage(stage, wiz.getReader().getCommit(head), NodeCommit.TreeKind.HIERARCHICAL);
        us.write(NamePath.of(name), out -> {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return null;
        });
        Hash c = stage.commit(System.currentTimeMillis(), Arrays.asList(head), name, us.getCurrentTree(), Stage.OnCommitOption.DiscardOnSuccess).getHash();
        wiz.setHead("master", c);
        return c;
    }

    private static String read(Wiz wiz, String name) throws IOException {
        NodeCommit.Commit c = wiz.getReader().getCommit(wiz.getHead("master").getCommit());
        UnionStage us = new UnionStage(wiz.getStages().create(), c, NodeCommit.TreeKind.HIERARCHICAL);
        BlobText t = new BlobText();
        us.read(NamePath.of(name.split("/")), in -> t.text = new String(in.readAllBytes(), StandardCharsets.UTF_8));
        return t.text;
    }

    private static class BlobText {
        String text;
    }

    @Test
    public void pushPullAndMergeThroughARemote() throws Exception {
        RemotePackRepository remote = DefaultRemotePackRepository.createWithPathResources(new FolderRemote(tmp.newFolder("remote")));
        List<Hash> built = TestRepos.build(tmp.newFolder("a"));
        Wiz a = Wiz.createOrOpen(new File(tmp.getRoot(), "a"));
        Wiz b = Wiz.createOrOpen(tmp.newFolder("b"));
        try {
            a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            b.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
            assertEquals(built.get(2), b.getHead("master").getCommit());
            assertEquals(Arrays.asList("v0", "v1", "v2"), b.getTags());
            assertEquals(2, b.getTagList("releases").getTags().size());
            assertEquals("note 1", read(b, "docs/note1.txt"));

            RemoteStatus status = b.getRemoteStatus(remote, false).get(0);
            assertEquals("master", status.getBranch());
            assertEquals(built.get(2), status.getLocalHead().getHash());
            assertTrue(status.getPacksOnlyLocal().isEmpty() && status.getPacksOnlyRemote().isEmpty());

            // both sides commit; b pushes first, a's push then merges with a's tree
            Hash bSide = commitFile(b, "from-b.txt", "b");
            b.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            Hash aSide = commitFile(a, "from-a.txt", "a");
            a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            NodeCommit.Commit merge = a.getReader().getCommit(a.getHead("master").getCommit());
            assertEquals(aSide, merge.getParents().get(0));
            assertEquals(2, merge.getParents().size());

            b.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
            assertEquals(a.getHead("master").getCommit(), b.getHead("master").getCommit());
            assertEquals("a", read(b, "from-a.txt"));
            // the pushing side's tree won the merge
            assertNull(read(b, "from-b.txt"));

            // everything in one pack afterwards, still complete
            b.repack(Repack.toSingleFile());
            assertEquals(1, b.getPackFiles().size());
            assertTrue(Scandisk.fsck(b.getOptions(), new File(b.getFolder(), "packs/" + b.getPackFiles().get(0).getId())).isOk());
            assertEquals("a", read(b, "from-a.txt"));
            assertEquals("from-b.txt", b.getReader().getCommit(bSide).getMessage());
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void packsInASubfolderArePulled() throws Exception {
        RemotePackRepository remote = DefaultRemotePackRepository.createWithPathResources(new FolderRemote(tmp.newFolder("remote")));
        List<Hash> built = TestRepos.build(tmp.newFolder("a"));
        File packs = new File(tmp.getRoot(), "a/packs");
        File sub = new File(packs, "2024");
        assertTrue(sub.mkdir());
        for (File pack : packs.listFiles()) {
            if (pack.isFile() && !pack.getName().startsWith(".")) {
                assertTrue(pack.renameTo(new File(sub, pack.getName())));
            }
        }
        Wiz a = Wiz.createOrOpen(new File(tmp.getRoot(), "a"));
        Wiz b = Wiz.createOrOpen(tmp.newFolder("b"));
        try {
            a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            b.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
            assertEquals(built.get(2), b.getHead("master").getCommit());
            assertEquals("note 1", read(b, "docs/note1.txt"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void aLockedRemoteRefusesUnlessForced() throws Exception {
        FolderRemote other = new FolderRemote(tmp.newFolder("remote"));
        other.lock(false);
        RemotePackRepository remote = DefaultRemotePackRepository.createWithPathResources(new FolderRemote(new File(tmp.getRoot(), "remote")));
        TestRepos.build(tmp.newFolder("a"));
        Wiz a = Wiz.createOrOpen(new File(tmp.getRoot(), "a"));
        try {
            try {
                a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
                fail();
            } catch (LockException e) {
                assertEquals("locked by another client", e.getMessage());
            }
            a.push("master", remote, true, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
            assertEquals(a.getHead("master").getCommit(), remote.getWizMeta(new WizPackContext(a, null)).getHeads().get(0).getCommit());
        } finally {
            a.destroy();
        }
    }
}
