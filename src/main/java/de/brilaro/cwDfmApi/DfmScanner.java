package de.brilaro.cwDfmApi;

import android.content.Context;

import com.brilaro.dnssd.DNSSD;
import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dnssd.DNSSD_Scan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Discover services and provide results as soon as they are discovered. A scan
 * needs a while to find all results, that means, the first results may outdated
 * (or non available) hosts or url addresses, until the real (and more real
 * existing) hosts are returned. Scanning is a time consuming as well as a host
 * consuming (at least cpu) action. You should always call {@link #stopScan()}
 * after done.
 * 
 */
public class DfmScanner {
	public interface Listener {
		/**
		 * Called in a background thread, as soon a new result has been found.
		 * Its recommended to move the results into your data model (e.g. using
		 * a {@link android.os.Handler} an then returning immediately.
		 * 
		 * @param info
		 */
		void onDfmFound(DNSSD_Info info);
	}

	private Context myContext;
	/**
	 * This holds one scan thread per supported service type.
	 */
	private ArrayList<Thread> myScanners = new ArrayList<Thread>();
	/**
	 * This counts scan threads that have not ended. clearScanners waits for it to reach zero.
	 */
	private AtomicInteger myThreadCounter = new AtomicInteger(0);
	/**
	 * Volatile so the scan threads see the flag set from another thread.
	 */
	private volatile boolean myStopFlag;
	private Listener myDfmListener;

	public DfmScanner(Context context) {
		myContext = context;
	}

	public void startScan(Listener listener) {
		// Any earlier scan is stopped first, which can block for up to about 10 seconds.
		clearScanners();

		myDfmListener = listener;

		List<String> supportedServices = DfmClients
				.getSupportedServices(myContext);
		
		myScanners = new ArrayList<Thread>();

		Thread thread;
		MyScanThread scanThread;
		for (String dns : supportedServices) {
			scanThread = new MyScanThread(dns);
			thread = new Thread(scanThread);

			myScanners.add(thread);
			thread.start();
			myThreadCounter.incrementAndGet();
		}
	}

	public void stopScan() {
		clearScanners();
	}

	private void clearScanners() {
		myStopFlag = true;
		int i;
		// wait up to about 10 seconds for the scan threads to finish
		for (i = 0; myThreadCounter.get() != 0 && i <= 10000; i += 100) {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// Threads still running after the wait are interrupted; the sleep loop in run then breaks
		// and ends its scan.
		if (myThreadCounter.get() != 0 && i > 10000) {
			for (Thread scanner : myScanners) {
				if (scanner.isAlive()) {
					scanner.interrupt();
				}
			}
		}

		// The flag and counter are reset so the next startScan begins from a clean state.
		myStopFlag = false;
		myThreadCounter = new AtomicInteger(0);
		myScanners = new ArrayList<Thread>();
	}

	@Override
	protected void finalize() {
		if (myThreadCounter.get() > 0 && !myStopFlag) {
			myStopFlag = true;

			// clearScanners sleeps while waiting, so it runs on its own thread instead of the
			// finalizer thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					clearScanners();
				}
			}).start();
		}
	}

	private class MyScanThread implements Runnable {
		private String myService;
		private DNSSD_Scan myScan;
		private AtomicInteger myCounter;

		MyScanThread(String dns) {
			myService = dns;
			myScan = DNSSD.create(myContext);
			myCounter = myThreadCounter;
		}

		@Override
		public void run() {
			int i;
			if (!myScan.startScan(myService, new MyDNSSDListener())) {
				myCounter.decrementAndGet();
				return;
			}

			while (true) {
				i = 0;

				// One interval is about 20 seconds, counted in 100 ms sleeps.
				while (!myStopFlag && i <= 20000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// i is 0 only on interruption, since a completed sleep leaves it at 100 or
						// more. The check below relies on this.
						i = 0;
						break;
					}

					i += 100;
				}

				// stopped or interrupted
				if (myStopFlag || i == 0) {
					break;
				}

				// restart the scan if nothing was found within the interval
				if (myScan.getNumberOfResults() != 0) {
					// Results were found, so scanning continues for another interval without
					// restarting.
					continue;
				} else {
					myScan.endScan();
					if (!myStopFlag) {
						myScan.startScan(myService, new MyDNSSDListener());
					}
				}
			}

			// The counter is decremented only on this exit path, after the scan has ended.
			myScan.endScan();
			myScan = null;
			myCounter.decrementAndGet();
		}

		@Override
		protected void finalize() {
			synchronized (this) {
				if (myScan != null) {
					myScan.endScan();
				}
			}
		}

		class MyDNSSDListener implements DNSSD_Scan.Listener {

			@Override
			public void dnssdServiceFound(DNSSD_Info info) {
				if (myDfmListener == null) {
					return;
				}

				// Locking on the listener serializes onDfmFound calls coming from different scan
				// threads.
				synchronized (myDfmListener) {
					myDfmListener.onDfmFound(info);
				}
			}

		}
	}
}
