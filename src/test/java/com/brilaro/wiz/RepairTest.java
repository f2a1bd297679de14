package com.brilaro.wiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepairTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Options options = Options.OptionsBuilder.createDefaultV1().create();

    @Test
    public void rebuildsTheCompleteHistoryIntoAnArchive() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        List<Hash> commits = TestRepos.build(src);
        // the last commit's pack loses its new note; the two older commits stay complete
        TestRepos.damagePackOf(src, commits.get(2));

        new Repair(src, dst).repair(options, Repair.RepairMode.FULL_HISTORY_REBUILD);

        File archive = new File(dst, "archive.awiz");
        assertTrue(Scandisk.fsck(options, archive).isOk());

        File restored = tmp.newFolder("restored");
        Archive.asWiz(options, archive, restored, Archive.ConvertOption.Copy);
        Wiz wiz = Wiz.createOrOpen(options, restored);
        try {
            Head master = wiz.getHead("master");
            NodeCommit.Commit head = wiz.getReader().getCommit(master.getCommit());
            assertEquals("commit 1", head.getMessage());
            assertEquals(1, head.getParents().size());
            NodeCommit.Commit first = wiz.getReader().getCommit(head.getParents().get(0));
            assertEquals("commit 0", first.getMessage());
            assertTrue(first.getParents().isEmpty());

            assertEquals(List.of("v0", "v1"), wiz.getTags());
            assertEquals(master.getCommit(), wiz.getTag("v1").getCommit());
            assertEquals("tag 1", wiz.getTag("v1").getMessage());

            UnionStage view = new UnionStage(wiz.getStages().create(), head, NodeCommit.TreeKind.HIERARCHICAL);
            assertEquals("note 1", view.read(NamePath.of("docs", "note1.txt"), in -> new String(in.readAllBytes(), StandardCharsets.UTF_8)).getValue());
            assertEquals(Long.valueOf(150_000), view.read(NamePath.of("photo.bin"), in -> (long) in.readAllBytes().length).getValue());
            assertNull(view.read(NamePath.of("docs", "note2.txt"), in -> null));
        } finally {
            wiz.destroy();
        }
    }

    @Test
    public void failsWhenNoCommitIsComplete() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        List<Hash> commits = TestRepos.build(src);
        // every commit keeps the first note, so damaging it leaves nothing complete
        TestRepos.damagePackOf(src, commits.get(0));
        try {
            new Repair(src, dst).repair(options, Repair.RepairMode.FULL_HISTORY_REBUILD);
            fail();
        } catch (IOException e) {
            assertEquals("found no complete commit", e.getMessage());
        }
    }
}
