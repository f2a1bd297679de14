package de.brilaro.cewe.cmp;

import standin.CloudStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;

/**
 * Error paths of the cloud client against the loopback stand-in: refused and restricted logins, an
 * unknown project, a write without the project lock, a missing file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionErrorsTest {

    private static Service connect(CloudStandIn cloud) throws Exception {
        return Service.connect(new Client("key", "Test client", CWVersion.createTest(), "test device", 1), cloud.discoveryUrl(), "1.1");
    }

    @Test
    public void loginsAreRefusedOrRestricted() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            Service service = connect(cloud);
            try {
                service.authenticate("anna", "wrong");
                fail("wrong password accepted");
            } catch (PermissionDeniedException expected) {
                // code 101 in the answer body
            }
            try {
                service.authenticate("restricted", "secret");
                fail("restricted session accepted");
            } catch (SessionRestrictedException e) {
                assertEquals("https://upgrade.example/shop", e.getRedirectUri());
            }
        }
    }

    @Test
    public void projectErrorsComeBackTyped() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            Session session = connect(cloud).authenticate("anna", "secret");
            assertEquals(CMPErrType.ObjectNotFound, session.getProject("nope").getErr().getType());

            Project project = session.getProject("p1").get();
            byte[] data = "page 1".getBytes(StandardCharsets.UTF_8);
            // a stale lock id is refused by the server (code 114)
            project.setLockId("stale");
            Result<ProjectFile, CMPErr> refused = project.upload("book.xml", out -> out.write(data), data.length);
            assertEquals(CMPErrType.InvalidLock, refused.getErr().getType());

            project.setLockId(null);
            ProjectFile file = project.upload("book.xml", out -> out.write(data), data.length).get();
            assertEquals(data.length, file.getFileSize());
            Result<String, CMPErr> read = project.getFileByName("book.xml",
                    in -> Result.ok(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            assertEquals("page 1", read.get());
            assertEquals(CMPErrType.ObjectNotFound, project.getFileByName("missing.xml", in -> Result.ok(in.read())).getErr().getType());
        }
    }
}
