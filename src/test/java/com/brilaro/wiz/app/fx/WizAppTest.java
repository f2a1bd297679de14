package com.brilaro.wiz.app.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Scandisk;
import com.brilaro.wiz.TestRepos;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.pack.PackFileReader;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WizAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void windowShowsBookmarksAndRepositoryAndRepairsFromTheMenu() throws Exception {
        File work = tmp.getRoot();
        File repo = new File(work, "repo");
        File dst = tmp.newFolder("dst");
        // a fixed home, so the folder dialogs' side bar is the same everywhere:
        // Recent, Home, Desktop, the working folder, Other Locations
        File home = tmp.newFolder("home");
        new File(home, "Desktop").mkdirs();
        TestRepos.build(repo);

        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String cmd = "matchbox-window-manager -use_titlebar no & sleep 1; exec '" + java + "' -Duser.home='" + home
                + "' -cp '" + System.getProperty("java.class.path") + "' " + WizAppCheck.class.getName()
                + " '" + repo + "' '" + dst + "'";
        String[] res = TestRepos.run(work, Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24", "sh", "-c", cmd), home);
        if (res[1].contains("Xvfb failed to start")) {
            // another test's xvfb-run took the same display number at the same moment
            res = TestRepos.run(work, Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24", "sh", "-c", cmd), home);
        }

        assertEquals(res[1], "0", res[0]);
        assertTrue(res[1], res[1].contains("window: Wiz 0.1.0 Alpha true"));
        assertTrue(res[1], res[1].contains("bookmarks: [" + repo.getAbsolutePath() + "]"));
        assertTrue(res[1], res[1].contains("history: 3"));
        assertTrue(res[1], res[1].contains("changes: [+ docs/note2.txt, … photo.bin]"));

        File archive = new File(dst, "archive.awiz");
        assertTrue(res[1], res[1].contains("archive: true"));
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        assertTrue(Scandisk.fsck(options, archive).isOk());
        PackFileReader reader = PackFileReader.open(options, archive);
        try {
            NodeWizMeta.WizMeta meta = reader.readWizMeta();
            assertEquals("master", meta.getHeads().get(0).getName());
            assertEquals(3, meta.getTags().size());
        } finally {
            reader.close();
        }
    }
}
