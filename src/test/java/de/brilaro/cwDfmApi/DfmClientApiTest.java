package de.brilaro.cwDfmApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kiosk.KioskStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Products and orders through the library facade, against the kiosk stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DfmClientApiTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records what the library reports; done counts down on finished or aborted. */
	static class Recorder implements DfmClientApiListener {
		final List<Float> progress = new ArrayList<Float>();
		final List<Bitmap> thumbs = new ArrayList<Bitmap>();
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean finished;
		volatile boolean aborted;

		@Override
		public synchronized void onOrderProgress(float p) {
			progress.add(p);
		}

		@Override
		public synchronized void onLastImageUploaded(Bitmap thumb) {
			thumbs.add(thumb);
		}

		@Override
		public void onOrderFinished() {
			finished = true;
			done.countDown();
		}

		@Override
		public void onOrderAborted() {
			aborted = true;
			done.countDown();
		}
	}

	static File photo(File dir, String name, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 80; x++) {
				bitmap.setPixel(x, y, 0xFF000000 | (x * 3 << 16) | (y * 4 << 8) | ((x + y) & 0xFF));
			}
		}
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
		return file;
	}

	static DfmClientApi connect(KioskStandIn kiosk) throws Exception {
		return new DfmClientApiBuilder().setAndroidContext(RuntimeEnvironment.getApplication())
				.setHostAddress(InetAddress.getLoopbackAddress(), kiosk.getPort()).createInstanceAndFetchProducts();
	}

	@Test
	public void fetchesProductsAndCommitsTwoOrders() throws Exception {
		KioskStandIn kiosk = KioskStandIn.start("--products", "prints_10x15,poster_a3", "--dir",
				folder.newFolder("kiosk").getPath());
		try {
			DfmClientApi api = connect(kiosk);
			List<DfmClientApiProduct> products = api.getProducts();
			assertEquals(2, products.size());
			assertEquals("prints_10x15", products.get(0).getProductId());
			assertEquals("poster_a3", products.get(1).getProductId());

			File jpeg = photo(folder.getRoot(), "beach.jpg", Bitmap.CompressFormat.JPEG);
			File png = photo(folder.getRoot(), "garden.png", Bitmap.CompressFormat.PNG);
			Recorder recorder = new Recorder();
			api.setDfmClientApiListener(recorder);
			api.commitOrders(Arrays.asList(new DfmClientApiOrder(jpeg.getPath(), products.get(0)),
					new DfmClientApiOrder(png.getPath(), products.get(1))));

			assertTrue("no answer", recorder.done.await(60, TimeUnit.SECONDS));
			assertTrue(recorder.finished);
			assertEquals(Arrays.asList(0.25f, 0.25f, 0.625f), recorder.progress);
			assertEquals(2, recorder.thumbs.size());
			assertEquals(80, recorder.thumbs.get(1).getWidth());

			// the kiosk holds both photos (the JPEG as it is, the PNG as a JPEG) and one order of both
			Map<String, byte[]> photos = kiosk.getPhotos();
			assertEquals(2, photos.size());
			assertEquals(1, kiosk.getOrders().size());
			Map<String, Object> order = kiosk.getOrders().get(0);
			assertEquals(Arrays.asList("poster_a3", "prints_10x15"), new ArrayList<String>(order.keySet()));
			String printFile = (String) ((Map<?, ?>) ((List<?>) order.get("prints_10x15")).get(0)).get("file");
			String posterFile = (String) ((Map<?, ?>) ((List<?>) order.get("poster_a3")).get(0)).get("file");
			assertArrayEquals(java.nio.file.Files.readAllBytes(jpeg.toPath()), photos.get(printFile));
			assertEquals(0xD8, photos.get(posterFile)[1] & 0xFF);
		} finally {
			kiosk.stop();
		}
	}

	@Test
	public void unknownProductIsRefused() throws Exception {
		KioskStandIn kiosk = KioskStandIn.start("--products", "prints_10x15", "--dir", folder.newFolder("kiosk").getPath());
		try {
			DfmClientApi api = connect(kiosk);
			DfmClientApiProduct mug = new DfmClientApiProduct();
			mug.setProductId("mug");
			File jpeg = photo(folder.getRoot(), "beach.jpg", Bitmap.CompressFormat.JPEG);
			try {
				api.commitOrders(Arrays.asList(new DfmClientApiOrder(jpeg.getPath(), mug)));
				fail("unknown product accepted");
			} catch (DfmClientApiException e) {
				assertEquals("Invalid product id.", e.getMessage());
			}
			assertTrue(kiosk.getPhotos().isEmpty());
		} finally {
			kiosk.stop();
		}
	}

	@Test
	public void refusedBatchIsNotSentWithTheNextCommit() throws Exception {
		KioskStandIn kiosk = KioskStandIn.start("--products", "prints_10x15", "--dir", folder.newFolder("kiosk").getPath());
		try {
			DfmClientApi api = connect(kiosk);
			DfmClientApiProduct prints = api.getProducts().get(0);
			DfmClientApiProduct mug = new DfmClientApiProduct();
			mug.setProductId("mug");
			File beach = photo(folder.getRoot(), "beach.jpg", Bitmap.CompressFormat.JPEG);
			File garden = photo(folder.getRoot(), "garden.jpg", Bitmap.CompressFormat.JPEG);
			try {
				api.commitOrders(Arrays.asList(new DfmClientApiOrder(beach.getPath(), prints),
						new DfmClientApiOrder(beach.getPath(), mug)));
				fail("unknown product accepted");
			} catch (DfmClientApiException e) {
				assertEquals("Invalid product id.", e.getMessage());
			}
			Recorder recorder = new Recorder();
			api.setDfmClientApiListener(recorder);
			api.commitOrders(Arrays.asList(new DfmClientApiOrder(garden.getPath(), prints)));
			assertTrue("no answer", recorder.done.await(60, TimeUnit.SECONDS));
			assertTrue(recorder.finished);
			assertEquals(1, kiosk.getPhotos().size());
		} finally {
			kiosk.stop();
		}
	}
}
