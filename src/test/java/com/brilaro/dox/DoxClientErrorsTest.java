package com.brilaro.dox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.brilaro.dox.exceptions.DoxError;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import kiosk.KioskStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The kiosk refuses a commit; the client ends in the error the kiosk names, without hanging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoxClientErrorsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DoxClient clientWithOneOrder(KioskStandIn kiosk) throws Exception {
		DoxClient client = DoxClient.create(RuntimeEnvironment.getApplication());
		assertTrue(client.initialize(InetAddress.getLoopbackAddress(), kiosk.getPort()));
		File photo = new File(folder.getRoot(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		client.addOrder(photo.getPath(), client.getProduct(0));
		return client;
	}

	private static void assertCommitFails(DoxClient client, String user, String password, String error)
			throws Exception {
		try {
			client.commitOrders(user, password);
			fail("commit went through");
		} catch (DoxError e) {
			assertEquals(error, e.getAdditionalInformation());
		}
	}

	@Test(timeout = 60000)
	public void wrongPasswordIsRefused() throws Exception {
		KioskStandIn kiosk = KioskStandIn.start("--account", "anna:secret", "--dir", folder.newFolder().getPath());
		try {
			assertCommitFails(clientWithOneOrder(kiosk), "anna", "guess", "Invalid Credentials");
			assertTrue(kiosk.getPhotos().isEmpty());
		} finally {
			kiosk.stop();
		}
	}

	@Test(timeout = 60000)
	public void droppedSessionEndsTheUpload() throws Exception {
		// the kiosk lets sessions lapse at once, so it no longer knows the session when the photo comes
		KioskStandIn kiosk = KioskStandIn.start("--session-seconds", "0", "--dir", folder.newFolder().getPath());
		try {
			assertCommitFails(clientWithOneOrder(kiosk), null, null, "Invalid Session");
			assertTrue(kiosk.getPhotos().isEmpty());
			assertTrue(kiosk.getOrders().isEmpty());
		} finally {
			kiosk.stop();
		}
	}

	@Test(timeout = 60000)
	public void accountWithUmlautsLogsIn() throws Exception {
		KioskStandIn kiosk = KioskStandIn.start("--account", "j\u00f6rg:gr\u00fc\u00dfe", "--products", "poster_gr\u00f6\u00dfe", "--dir", folder.newFolder().getPath());
		try {
			clientWithOneOrder(kiosk).commitOrders("j\u00f6rg", "gr\u00fc\u00dfe");
			assertEquals(1, kiosk.getOrders().size());
		} finally {
			kiosk.stop();
		}
	}
}
