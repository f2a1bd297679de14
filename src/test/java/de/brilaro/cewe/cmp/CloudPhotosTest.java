package de.brilaro.cewe.cmp;

import standin.CloudStandIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A project's photo goes to the cloud stand-in, is found again by its MD5 hash and downloaded in
 * original size (the path the app takes to fetch a cloud photo for a project).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudPhotosTest {

    @Test
    public void uploadFindAndDownloadAPhoto() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            Session session = Service.connect(new Client("key", "Test client", CWVersion.createTest(), "test device", 1),
                    cloud.discoveryUrl(), "1.1").authenticate("anna", "secret");
            Project project = session.getProject("p1").get();
            byte[] jpeg = "\u00ff\u00d8 fake jpeg".getBytes(StandardCharsets.ISO_8859_1);

            Photo uploaded = project.uploadMedia("IMG_1.JPG", new ByteArrayInputStream(jpeg), jpeg.length).get();
            assertEquals("IMG_1.JPG", uploaded.getName());

            List<Photo> found = session.search("md5hash", uploaded.getMD5Hash()).get();
            assertEquals(1, found.size());
            Photo photo = found.get(0);
            assertEquals(uploaded.getId(), photo.getId());
            assertEquals(1600000000000L, photo.getLastMod().getMilliseconds(TimeZone.getTimeZone("UTC")));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.get(PhotoSize.ORIGINAL, out);
            assertArrayEquals(jpeg, out.toByteArray());
        }
    }
}
