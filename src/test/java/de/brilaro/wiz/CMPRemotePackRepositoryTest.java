package de.brilaro.wiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.TestRepos;
import com.brilaro.wiz.Wiz;

import de.brilaro.cewe.cmp.CWVersion;
import de.brilaro.cewe.cmp.Client;
import standin.CloudStandIn;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.cewe.cmp.Session;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Logs in to the cloud stand-in and syncs a store repository through a cloud project: push from one
 * repository, pull into another (the HTTP client reads android.os.Build, hence Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CMPRemotePackRepositoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pushAndPullAProjectThroughTheCloud() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            Client client = new Client("key", "Test client", CWVersion.createTest(), "test device", 1);
            Session session = Service.connect(client, cloud.discoveryUrl(), "1.1").authenticate("anna", "secret");
            List<Project> projects = session.getProjects().get();
            assertEquals("Holiday book", projects.get(0).getTitle());

            List<Hash> built = TestRepos.build(tmp.newFolder("a"));
            Wiz a = Wiz.createOrOpen(new File(tmp.getRoot(), "a"));
            Wiz b = Wiz.createOrOpen(tmp.newFolder("b"));
            try {
                a.push("master", CMPRemotePackRepository.open(session, "p1").get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
                assertTrue(cloud.files.values().stream().anyMatch(f -> ((String) f[0]).startsWith("packs")));
                assertNull(cloud.lockHint);

                b.pull("master", CMPRemotePackRepository.open(session, "p1").get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
                assertEquals(built.get(2), b.getHead("master").getCommit());
                session.destroy();
            } finally {
                a.destroy();
                b.destroy();
            }
        }
    }
}
