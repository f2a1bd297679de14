package de.brilaro.cwDfmApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.brilaro.dnssd.DNSSD_Info;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kiosk.KioskStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scanner finds the kiosk announced over DNS-SD on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DfmScannerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsTheRunningKiosk() throws Exception {
		// a name of its own, as other kiosk stand-ins may announce themselves on this machine meanwhile
		String name = "Kiosk " + UUID.randomUUID().toString().substring(0, 8);
		KioskStandIn kiosk = KioskStandIn.start("--name", name, "--desc", "Shop counter",
				"--dir", folder.getRoot().getPath());
		DfmScanner scanner = new DfmScanner(RuntimeEnvironment.getApplication());
		final BlockingQueue<DNSSD_Info> found = new LinkedBlockingQueue<DNSSD_Info>();
		try {
			scanner.startScan(new DfmScanner.Listener() {
				@Override
				public void onDfmFound(DNSSD_Info info) {
					found.offer(info);
				}
			});
			long deadline = System.currentTimeMillis() + 30000;
			DNSSD_Info info;
			do {
				info = found.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} while (info != null && !name.equals(info.getName()));
			assertNotNull("no kiosk found", info);
			assertEquals("_dox._tcp.local.", info.getServiceType());
			assertTrue(info.getAddress().isLoopbackAddress());
			assertEquals(kiosk.getPort(), info.getPort());
			assertEquals("Shop counter", info.getInfo("desc"));
			assertEquals("2.0", info.getInfo("protocol"));
		} finally {
			scanner.stopScan();
			kiosk.stop();
		}
	}
}
