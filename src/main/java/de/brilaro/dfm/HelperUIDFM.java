/*
 * Finds DFM stations for the user: a background task joins one of the SSIDS networks, then a
 * service scan fills a list dialog from which the user picks a station that is handed to
 * ListenerOnDFM. The public chooseDFM drives the flow, and mAlreadyScanning keeps a second run
 * from starting while one is active. Failures restore the previously saved network and either show
 * a dialog or retry once. State lives in static fields shared by all callers: the list dialog, the
 * scanners, the connect future and a dead-man timer. Scan start and stop are serialized on the
 * class lock, and saveWifi must run before restoreWifi has anything to restore.
 */
package de.brilaro.dfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brilaro.dnssd.DNSSD;
import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dnssd.DNSSD_Scan;
import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.InvalidArgument;

import de.brilaro.android.core.network.WifiFinder;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.log.Log;
import de.brilaro.cwDfmApi.DfmClients;
import de.brilaro.cwDfmApi.DfmScanner;
import de.brilaro.cwDfmApi.R;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public class HelperUIDFM
{

	/**
	 * Attempt count used both for the network search and for the connect loop in tryToConnect, and
	 * as the divisor that splits each quarter of the progress range.
	 */
	private static final int WIFI_FINDER_MAX_RETRIES = 3;
	/**
	 * Longest wait, in milliseconds, for the joined network to hand out a non-zero IP address
	 * before the connect task fails.
	 */
	private static final int WIFI_INIT_TIMEOUT       = 30000;
	/**
	 * Pause in milliseconds between repeated network-search or connect attempts.
	 */
	private static final int DNSSD_SLEEP_INTERVAL    = 500;

	/**
	 * List dialog currently shown; it is read into a local before use because timer and scanner
	 * callbacks run on other threads.
	 */
	private static volatile ViewListOfDFMs dfmListDialog;

	/**
	 * Guard set by chooseDFM's compare-and-set so that a second call while a search is running
	 * only logs; it is cleared when the connect future ends or fails, and by stopServiceScan.
	 */
	static volatile AtomicBoolean mAlreadyScanning = new AtomicBoolean(false);

	public static boolean useDoxOMS = true;

	/**
	 * Created lazily by chooseDFM, ended at the start of each connect task and cleared by
	 * stopServiceScan.
	 */
	private static volatile DNSSD_Scan mScanner;
	private static DNSSD_Scan.Listener mAddPrinter;
	/**
	 * Connect task of the latest search; a new search cancels it with interruption before starting
	 * another.
	 */
	private static ListenableFuture mConnectFuture;

	/**
	 * Armed by initiateServiceScan; a found station or stopServiceScan cancels it and sets it to
	 * null, which the timer task checks to tell whether it still owns the scan.
	 */
	private static Timer deadManTimer;

	/**
	 * Stores the current network id in the session map so restoreWifi can return to it; if reading
	 * the id fails, any older id is removed so nothing stale is restored.
	 */
	public static void saveWifi(Context context)
	{
		Map map = MemSessionProviderBuilder.getMap(HelperUIDFM.class.getSimpleName());
		try
		{
			map.put("netId", WifiFinder.getCurrentNetworkId(context));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			map.remove("netId");
		}
	}

	public static void restoreWifi(final Context context, FutureManager fm, final Runnable done)
	{
		// Same session map that saveWifi writes, keyed by this class's simple name.
		final Map map = MemSessionProviderBuilder.getMap(HelperUIDFM.class.getSimpleName());

		Integer netId = (Integer) map.get("netId");
		if (netId != null)
		{
			// A saved -1 is handled by disconnecting rather than reconnecting.
			if (netId == -1)
			{
				WifiFinder.disconnect(context);
				map.remove("netId");
				if (done != null)
				{
					done.run();
				}
			}
			else
			{
				ListenableFuture<Boolean> future = WifiFinder.connect(context, netId);
				// Without a FutureManager the reconnect is awaited on the calling thread;
				// tryToConnect uses this form from its background task.
				if (fm == null)
				{
					try
					{
						future.get();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					catch (ExecutionException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The id is dropped and done runs even when the wait fails, so each saved
						// id is restored at most once.
						map.remove("netId");
						if (done != null)
						{
							done.run();
						}
					}
				}
				else
				{
					// With a FutureManager the reconnect is shown as non-cancelable and done runs
					// later from the callback, so this method returns before the network is back.
					fm.prepare(future).setCancelable(false).attach();

					// forget the saved network once the reconnect has finished
					future.addCallback(new PostFutureCallback<Boolean>()
					{
						@Override
						public void onFinished()
						{
							map.remove("netId");
							if (done != null)
							{
								done.run();
							}
						}
					});
				}

			}
		}
		else
		{
			if (done != null)
			{
				done.run();
			}
		}
	}

	/**
	 * Clears the field before dismissing so other threads see no dialog while it closes, then
	 * stops the service scan as well.
	 */
	public static void dropViewListDialog()
	{
		ViewListOfDFMs dlg = dfmListDialog;
		dfmListDialog = null;
		if (dlg != null)
		{
			dlg.dismiss();
		}

		stopServiceScan();
	}

	/**
	 * Network names handed to WifiFinder when searching for a station network.
	 */
	private static final String[] SSIDS           = new String[]{"CEWE", "DigiFotoMaker", "Fotokiosk", "Fotostation",};
	private static final int      DNSSD_MAX_RESTARTS          = 6;
	private static final int      DNSSD_RESTART_TIMEOUT       = 10000;

	/**
	 * Scanner started by initiateServiceScan; non-null means a service scan is active.
	 */
	private static DfmScanner dfmScanner;

	/**
	 * Thrown by the connect task when Wi-Fi is on but no listed network could be joined.
	 */
	public static class ExceptionCEWEWifiNotFound extends Exception
	{

	}

	/**
	 * Thrown by the connect task when Wi-Fi turned out to be disabled after the connect attempts.
	 */
	public static class ExceptionWifiOff extends Exception
	{

	}

	/**
	 * Runs the connect step in the background and reports progress from 0 to 0.5: up to three
	 * searches fill the first quarter and up to three connects fill the second. It returns true
	 * once an IP address is present and false when cancelled or interrupted. Otherwise it throws
	 * one of the two exceptions above, or a plain Exception after the IP timeout.
	 */
	private static ListenableProgressFuture<Float, Boolean> tryToConnect(final FutureManager fm,
			final Activity activity,
			DNSSD_Scan scan,
			final HelperUIDFM.ListenerOnDFM dfm,
			View view,
			final LocToAnchor lta)
	{
		return GCD.submit("connect to DFM", new ProgressCallable<Float, Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				final WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				WifiFinder        wf   = new WifiFinder(activity, SSIDS);

				if (mScanner != null)
				{
					mScanner.endScan();
				}

				publishProgress(0f);

				wifi.setWifiEnabled(true);

				List<ScanResult> wifis = null;
				int              retry = 0;

				do
				{
					if (retry > 0)
					{
						Thread.sleep(DNSSD_SLEEP_INTERVAL);
					}

					// Each search is polled once per second for at most ten seconds and cancelled
					// if still running.
					ListenableFuture<List<ScanResult>> lf = wf.getNetworks(true);

					int num = 0;
					while (!lf.isDone() && num < 10)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException ie)
						{
							lf.cancel(true);
							return false;
						}
						num++;
						// Progress within the first quarter: for example, retry 1 at num 5 gives
						// 0.5 * 0.0833 + 0.0833 ≈ 0.125.
						publishProgress((float) num / 10f * (0.25f / (float)
								WIFI_FINDER_MAX_RETRIES) + retry * 0.25f / (float) WIFI_FINDER_MAX_RETRIES);
					}

					if (!lf.isDone())
					{
						lf.cancel(true);
					}
					else
					{
						wifis = lf.get();
					}
					// check for cancellation
					if (isCancelled())
					{
						return false;
					}

					// The search repeats only while it found nothing and fewer than three attempts
					// were made; a search that timed out leaves wifis unchanged.
					++retry;
					publishProgress(retry * 0.25f / (float) WIFI_FINDER_MAX_RETRIES);
				}
				while ((wifis == null || wifis.size() <= 0) && retry < WIFI_FINDER_MAX_RETRIES);

				boolean connected = false;

				publishProgress(0.25f);

				// remember last network we've been connected to.
				saveWifi(activity);

				if (wifis != null && wifis.size() > 0)
				{
					// Only the first search result is tried, up to three times, each attempt
					// adding about 0.083 to progress so the phase ends at 0.5.
					retry = 0;
					do
					{
						if (retry > 0)
						{
							try
							{
								Thread.sleep(DNSSD_SLEEP_INTERVAL);
							}
							catch (InterruptedException ie)
							{
								return false;
							}
						}

						// check for cancellation
						if (isCancelled())
						{
							return false;
						}

						connected = wf.connect(wifis.get(0));
						++retry;
						publishProgress(retry * 0.25f / (float) WIFI_FINDER_MAX_RETRIES + 0.25f);
					}
					while (retry < WIFI_FINDER_MAX_RETRIES && !connected);
				}

				publishProgress(0.5f);

				if (isCancelled())
				{
					return null;
				}


				if (connected)
				{
					// wait until we have an IP address
					final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
					int totalSleep = 0, ip = 0;

					// Polls every 500 ms, ignoring and retrying read errors. The timeout check
					// comes before the sleep, so it fires once totalSleep reaches 30500, after 61
					// waits.
					while (ip == 0)
					{
						try
						{
							ip = wifiManager.getConnectionInfo().getIpAddress();

							if (ip != 0)
							{
								break;
							}
						}
						catch (Exception e)
						{

						}

						// check for cancellation
						if (isCancelled())
						{
							return false;
						}

						if (totalSleep > WIFI_INIT_TIMEOUT)
						{
							throw new Exception("Wasted too much time waiting for IP");
						}

						Thread.sleep(500);
						totalSleep += 500;
					}

					return true;
				}
				else
				{
					// Both failures restore the saved network here, waiting on this thread, before
					// throwing, so the saved id is already gone when chooseDFM's interceptor calls
					// restoreWifi again.
					if (!wifi.isWifiEnabled())
					{
						restoreWifi(activity, null, null);
						throw new ExceptionWifiOff();
					}
					else
					{
						restoreWifi(activity, null, null);
						throw new ExceptionCEWEWifiNotFound();
					}
				}
			}
		});
	}

	/**
	 * Starts a station search as a first attempt, so a generic failure is retried once before an
	 * error is shown.
	 */
	public static void chooseDFM(final FutureManager fm,
			final Activity activity,
			final ListenerOnDFM l,
			final View anchor,
			final LocToAnchor lta,
			final DfmSelector dfmSelector)
	{
		chooseDFM(fm, activity, false, l, anchor, lta, dfmSelector);
	}

	private static void chooseDFM(final FutureManager fm,
			final Activity activity,
			boolean wifiTurnOn,
			final ListenerOnDFM l,
			final View anchor,
			final LocToAnchor lta,
			final DfmSelector dfmSelector)
	{
		// Only the caller that flips the guard from false to true runs a search.
		if (mAlreadyScanning.compareAndSet(false, true))
		{
			dropViewListDialog();

			// drop last connect process (if running)
			if (mConnectFuture != null)
			{
				mConnectFuture.cancel(true);
				mConnectFuture = null;
			}

			if (mScanner == null)
			{
				mScanner = DNSSD.create(activity);
			}

			mConnectFuture = tryToConnect(fm, activity, mScanner, l, anchor, lta);

			fm.prepare(mConnectFuture).setMessageObject(R.string.uis_pinstantprint_looking_station).setCancelable(true).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
			{
				@Override
				public boolean intercept(ListenableFuture<?> future, Throwable th)
				{
					// The task's exception is checked through getCause; each branch restores the
					// saved network, and the guard is cleared before returning.
					if (th.getCause() instanceof ExceptionCEWEWifiNotFound)
					{
						restoreWifi(activity, fm, null);
						showDlgNoCeweWifi(fm, activity, l, anchor, lta, dfmSelector);
					}
					else if (th.getCause() instanceof ExceptionWifiOff)
					{
						restoreWifi(activity, fm, null);
						showDlgWifi(activity, anchor);
					}
					else if (th.getCause() instanceof CancellationException)
					{
						restoreWifi(activity, fm, null);
					}
					else
					{
						restoreWifi(activity, fm, null);
						// Passing wifiTurnOn as isRetry makes a first failure wait and retry, and
						// a second one show the error message.
						showFail(fm, activity, wifiTurnOn, l, anchor, lta, dfmSelector);
					}
					mAlreadyScanning.set(false);
					return true;
				}
			}).attach().addCallback(new PostFutureCallback<Boolean>()
			{
				@Override
				protected void onCompleted(Boolean r)
				{
					// On success the list dialog opens first so initiateServiceScan has a dialog
					// to add found stations to; choosing one closes it, which also stops the scan,
					// before the listener is called.
					showDlgToChooseDFM(activity, new ViewListOfDFMs.ListenerOnClickPrinter()
					{
						@Override
						public void onClickPrinter(DNSSD_Info printerInfo)
						{
							dropViewListDialog();
							l.onDFM(printerInfo);
						}
					}, anchor, lta, dfmSelector);

					try
					{
						initiateServiceScan(fm, activity, wifiTurnOn, l, anchor, lta, dfmSelector);
					}
					catch (InvalidArgument invalidArgument)
					{
						invalidArgument.printStackTrace();
					}
				}

				@Override
				protected void onCancelled(Boolean result)
				{
					mAlreadyScanning.set(false);
					super.onCancelled(result);
				}

				@Override
				protected void onFailed(Throwable th)
				{
					mAlreadyScanning.set(false);
					super.onFailed(th);
					th.printStackTrace();
				}

				@Override
				public void onFinished()
				{
					mAlreadyScanning.set(false);
					super.onFinished();
				}
			});
		}
		else
		{
			Log.d(HelperUIDFM.class, "Already scanning for DFMs.");
		}
	}

	private static void showDlgToChooseDFM(final Context context,
			final ViewListOfDFMs.ListenerOnClickPrinter l,
			final View anchor,
			final LocToAnchor lta,
			final DfmSelector selector)
	{
		dfmListDialog = ViewListOfDFMs.showAsDialog(context, l, anchor, lta, selector);
	}

	/**
	 * Waits two seconds in the background, shown with the search message, then re-enters chooseDFM
	 * marked as a retry.
	 */
	private static void waitAndTryAgain(final FutureManager fm,
			final Activity activity,
			final ListenerOnDFM l,
			final View anchor,
			final LocToAnchor lta, final DfmSelector dfmSelector)
	{
		ListenableFuture<Void> lf = fm.prepare(GCD.submit("printersearch_retry", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				Thread.sleep(2000);
				return null;
			}
		})).setMessageObject(R.string.uis_pinstantprint_looking_station).attach();

		lf.addCallback(new PostFutureCallback<Void>()
		{
			@Override
			protected void onCompleted(Void r)
			{
				super.onCompleted(r);
				chooseDFM(fm, activity, true, l, anchor, lta, dfmSelector);
			}

			@Override
			protected void onFailed(Throwable th)
			{
				super.onFailed(th);
				th.printStackTrace();
			}
		});
	}

	private static void showFail(FutureManager fm,
			Activity activity,
			boolean isRetry,
			HelperUIDFM.ListenerOnDFM l,
			View anchor,
			LocToAnchor lta,
			DfmSelector dfmSelector)
	{
		dropViewListDialog();
		// The first failure schedules one retry; a failure during the retry ends with the
		// connect-failure message.
		if (isRetry == false)
		{
			// try once again...
			Log.d(HelperUIDFM.class, "Couldn't find printer. Will try again once.");
			waitAndTryAgain(fm, activity, l, anchor, lta, dfmSelector);
			return;
		}

		Dlg.showMessage(activity, R.string.dfm_connect_fail);
	}

	/**
	 * Offers a retry that re-enters chooseDFM marked as a retry, so a further generic failure
	 * shows the error message instead of retrying again.
	 */
	private static void showDlgNoCeweWifi(final FutureManager fm,
			final Activity activity,
			final ListenerOnDFM l,
			final View anchor,
			final LocToAnchor lta,
			final DfmSelector dfmSelector)
	{
		dropViewListDialog();
		Dialog d = Dlg.buildMessage(activity)
				.setMessage(R.string.uis_pinstantprint_no_found)
				.addButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(Dialog dlg)
					{
						dlg.dismiss();
					}
				})
				.addButton(R.string.dfm_retry, new OnClickListener()
				{
					@Override
					public void onClick(Dialog dlg)
					{
						dlg.dismiss();

						chooseDFM(fm, activity, true, l, anchor, lta, dfmSelector);
					}
				})
				.create();
		d.show();
	}

	/**
	 * The second button opens the system Wi-Fi settings screen from the given activity.
	 */
	private static void showDlgWifi(final Activity activity, final View anchor)
	{
		dropViewListDialog();
		Dialog d = Dlg.buildMessage(activity).setMessage(R.string.dfm_wifi_off).addButton(R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(Dialog dlg)
			{
				dlg.dismiss();
			}
		}).addButton(R.string.dfm_open_wifi_settings, new OnClickListener()
		{
			@Override
			public void onClick(Dialog dlg)
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				dlg.dismiss();
			}
		}).create();
		d.show();
	}

	/**
	 * Receives the station the user picked from the list dialog.
	 */
	public interface ListenerOnDFM
	{
		void onDFM(DNSSD_Info iDfm);
	}

	/**
	 * Any exception while building the client for the station's service type is reported as
	 * InvalidArgument naming that type.
	 */
	public static DoxClient createDoxClient(Context context, DNSSD_Info iDfm) throws InvalidArgument
	{
		DoxClient dc = null;
		try
		{
			dc = DfmClients.createClientForService(iDfm.getServiceType(), context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new InvalidArgument("No client-implementation for service " + iDfm.getServiceType());
		}
		return dc;
	}

	/**
	 * Handed to the list dialog together with the click listener.
	 */
	public interface DfmSelector
	{
		boolean showDfm(DNSSD_Info iDfm);
	}

	/**
	 * Replaces any running scanner, marks a search active and arms a 33-second timer, while found
	 * stations go into the current list dialog. Being static synchronized, it holds the
	 * HelperUIDFM.class lock, the same lock the callbacks below take.
	 */
	public synchronized static boolean initiateServiceScan(final FutureManager fm,
			final Activity context,
			boolean wifiTurnOn,
			final ListenerOnDFM l,
			final View anchor,
			final LocToAnchor lta,
			final DfmSelector dfmSelector) throws InvalidArgument
	{
		if (dfmScanner != null)
		{
			dfmScanner.stopScan();
			dfmScanner = null;
		}

		mAlreadyScanning.set(true);

		deadManTimer = new Timer("DFMdeadManTimer");

		dfmScanner = new DfmScanner(context);
		dfmScanner.startScan(new DfmScanner.Listener()
		{
			@Override
			public void onDfmFound(DNSSD_Info info)
			{
				// The first station found disarms the timer, so the timeout dialog no longer
				// follows.
				synchronized (HelperUIDFM.class)
				{
					if (deadManTimer != null)
					{
						deadManTimer.cancel();
						deadManTimer = null;
					}

					ViewListOfDFMs v = dfmListDialog;
					if (v != null)
					{
						v.addPrinter(info);
					}
				}
			}
		});

		// gives up and offers a retry if no DFM has been found in time
		deadManTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Stops the scan on a background thread, but only if no station disarmed the timer
				// meanwhile. Whichever way that task ends, the no-station dialog is then shown on
				// the main thread, where Android dialogs have to be handled.
				GCD.submit("stopScanningAndShowRetryDialog", new Callable<Object>()
				{
					@Override
					public Object call() throws Exception
					{
						synchronized (HelperUIDFM.class)
						{
							if (deadManTimer != null)
							{
								stopServiceScan();
							}
						}
						return null;
					}
				}).addCallback(new FutureCallback<Object>()
				{
					@Override
					public void onSuccess(Object result)
					{
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (dfmListDialog != null)
								{
									dfmListDialog.dismiss();
									dropViewListDialog();
								}
								showDlgNoCeweWifi(fm, context, l, anchor, lta, dfmSelector);
							}
						});
					}

					@Override
					public void onFailure(Throwable th)
					{
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (dfmListDialog != null)
								{
									dfmListDialog.dismiss();
									dropViewListDialog();
								}
								showDlgNoCeweWifi(fm, context, l, anchor, lta, dfmSelector);
							}
						});
					}
				});
			}
		}, 33000L);

		return true;
	}

	/**
	 * Returns at once when no scanner is active, leaving the guard as it is; otherwise it cancels
	 * the timer, stops the scanner, clears the scanner fields and the guard, and returns true in
	 * every case.
	 */
	public synchronized static boolean stopServiceScan()
	{
		if (dfmScanner == null)
		{
			// ignore call; already stopped...
			return true;
		}

		if (deadManTimer != null)
		{
			deadManTimer.cancel();
			deadManTimer = null;
		}

		dfmScanner.stopScan();
		dfmScanner = null;
		mScanner = null;
		mAddPrinter = null;

		mAlreadyScanning.set(false);

		return true;
	}

}
