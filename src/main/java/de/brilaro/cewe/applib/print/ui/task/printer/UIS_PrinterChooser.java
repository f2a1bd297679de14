/*
 * Drives the print-station search step: it joins a Wi-Fi network from a fixed SSID list, discovers
 * DFM services over DNS-SD, and hands the chosen one to the upload state. The constructor shows a
 * wait view and calls sendToPrinter. That runs chooseDFM, which asks for the network and GPS
 * permissions, checks that location services are on, and then runs the tryToConnect future. When
 * that future completes with true, initiateServiceScan starts a DfmScanner. The first accepted
 * service starts a 2 s timer that leads to switchToPrinterSelection, which either moves straight
 * on or shows a list. Scanner, timers, connect future, busy flag and printer list are static, so
 * they are shared by every instance, and most access is guarded by the HelperUIDFM.class lock.
 */
package de.brilaro.cewe.applib.print.ui.task.printer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dnssd.DNSSD_Scan;
import com.brilaro.dox.exceptions.InvalidArgument;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.network.NetworkPrioritizer;
import de.brilaro.android.core.network.WifiFinder;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.printer.view.ViewPrinterChooser;
import de.brilaro.cewe.applib.print.ui.task.printer.view.ViewPrinterWait;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Upload;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.cwDfmApi.DfmClients;
import de.brilaro.cwDfmApi.DfmScanner;
import de.brilaro.dfm.HelperUIDFM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * A UI state that owns the wait and chooser views and this instance's network preference. The scan
 * and connect machinery lives in static fields, so a new instance cancels or replaces whatever an
 * earlier one left running.
 */
public class UIS_PrinterChooser<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends AbsUIS<UICtrl, Activity> {

    /**
     * Thrown by tryToConnect when no connection succeeded while Wi-Fi is still enabled. The
     * future's interceptor finds it as the cause of the reported throwable, restores Wi-Fi and
     * shows the no-station dialog.
     */
    public static class ExceptionCEWEWifiNotFound extends Exception {
    }

    /**
     * Thrown by tryToConnect when no connection succeeded and Wi-Fi ended up disabled. The
     * interceptor answers it with showDlgWifi, which offers the system Wi-Fi settings.
     */
    public static class ExceptionWifiOff extends Exception {
    }

    /**
     * Names handed to WifiFinder as the networks to look for. tryToConnect only ever tries the
     * first scan result it gets back.
     */
    private static final String[] SSIDS = new String[]{
            "CEWE", "DigiFotoMaker", "Fotokiosk", "Fotostation"
    };

    /**
     * Limit in milliseconds for waiting on an IP address. The polling loop adds 500 to its counter
     * after each 500 ms sleep and throws once the counter exceeds 30000, that is, on the pass
     * where it reads 30500, after about 30.5 s.
     */
    private static final int WIFI_INIT_TIMEOUT = 30000;
    /**
     * Bounds both the network-scan loop and the connect loop in tryToConnect. It also divides each
     * of their quarter shares of the progress bar into equal steps.
     */
    private static final int WIFI_FINDER_MAX_RETRIES = 6;
    /**
     * The active scanner, replaced in initiateServiceScan and cleared in stopServiceScan;
     * release() stops whatever instance is stored here when its background task runs.
     */
    private static DfmScanner dfmScanner;
    /**
     * The dead-man timer fires 33 s after a scan starts unless the first accepted service cancels
     * it first. The selection timer is created once per scan, on the first accepted service, and
     * is only cleared in releasePriorStateChange.
     */
    private static Timer deadManTimer, switchToPrinterSelectionTimer;
    /**
     * The pending tryToConnect future. It is cancelled before a new attempt and on a state change,
     * so at most one connect sequence is tracked.
     */
    private static ListenableFuture mConnectFuture;
    private static DNSSD_Scan.Listener mAddPrinter;
    /**
     * Busy flag that makes chooseDFM ignore calls while a search is running. It goes back to false
     * in the future callbacks, in the interceptor and in stopServiceScan.
     */
    static volatile AtomicBoolean mAlreadyScanning = new AtomicBoolean(false);
    /**
     * Accepted services in discovery order, with no two sharing a "desc" info. A new list is
     * created at each scan start, and readers take a copy under the HelperUIDFM.class lock.
     */
    static List<DNSSD_Info> mPrinters;

    /**
     * Null until switchToPrinterSelection first sees more than one printer; layout and measure
     * skip it while it is null.
     */
    private ViewPrinterChooser mViewPrinterChooser;
    private ViewPrinterWait mViewPrinterWait;
    private CWProjectAbstractPrints mCwProjectAbstractPrints;
    /**
     * The same controller object that was passed to the superclass; it is kept here with its
     * concrete generic type.
     */
    private UICtrl mController;
    private Map<String, String> mLocalFiles;
    /**
     * Created after a successful Wi-Fi connection. goToNextState hands it to the upload state and
     * clears it here, so release() only destroys a preference this state still holds.
     */
    private NetworkPrioritizer.NetworkPreference mNetPref;

    /**
     * Same as the main constructor with flags set to 0.
     */
    public UIS_PrinterChooser(UICtrl controller, CWProjectAbstractPrints cwProjectAbstractPrints,
                              String actionBarTitle, Map<String, String> localFiles, View... additionalButtons) throws SwitchingException {
        this(controller, cwProjectAbstractPrints, actionBarTitle, 0, localFiles, additionalButtons);
    }

    /**
     * Builds the layout and immediately starts the search. No other call is needed to begin.
     */
    public UIS_PrinterChooser(UICtrl controller, CWProjectAbstractPrints cwProjectAbstractPrints,
                              String actionBarTitle, int flags, Map<String, String> localFiles, View... additionalButtons) throws SwitchingException {
        super(controller, actionBarTitle, additionalButtons);
        this.mController = controller;
        this.mCwProjectAbstractPrints = cwProjectAbstractPrints;
        mLocalFiles = localFiles;
        // Must come before sendToPrinter, because that call receives mViewPrinterWait, which
        // initLayout creates, as the dialog anchor.
        makeUI(flags);
        sendToPrinter(this.mViewPrinterWait);
    }

    /**
     * Common exit for the back button, the up action, refused permissions and cancelled dialogs.
     * It puts the saved Wi-Fi back before leaving this state.
     */
    private void restoreWifiAndGoBack() {

        HelperUIDFM.restoreWifi(this.mController.getContext(), null, null);
        goBackUpAction();
    }

    /**
     * Runs on the selection timer's thread 2 s after the first accepted service, so services that
     * are found shortly afterwards can still be collected. With more than one printer, view
     * changes are posted through the controller; with exactly one, it goes on directly. Example:
     * services A and B found within the 2 s give a list of two, and A alone goes straight to
     * upload.
     */
    private void switchToPrinterSelection() {

        /**
         * If we get more than one DFM, we need to show a list
         */
        if (mPrinters.size() > 1) {
            // The first time, the chooser is built and replaces the wait view. Once it exists,
            // only its data is refreshed.
            if (mViewPrinterChooser == null) {
                mController.post(new Runnable() {

                    @Override
                    public void run() {

                        mViewPrinterChooser = new ViewPrinterChooser(mContext,
                                copyPrinters());
                        mViewPrinterChooser
                                .setOnItemClickListener(new MCSHClicked.MCSHClickedListener() {

                                    @Override
                                    public void onClicked(View view, int pos) {

                                        // pos indexes the chooser's own copy of the list, so later
                                        // changes to mPrinters do not shift the selection.
                                        goToNextState(mViewPrinterChooser.getPrinter(pos));
                                    }
                                });
                        addView(mViewPrinterChooser);
                        // Added before removing the wait view so the screen is never left without
                        // a child.
                        removeView(mViewPrinterWait, false);
                    }
                });
            } else {
                mController.post(new Runnable() {

                    @Override
                    public void run() {

                        mViewPrinterChooser.setAdapterData(
                                copyPrinters());

                    }
                });
            }
        } else {

            /**
             * Case: Only one printer available
             */
            goToNextState(mPrinters.get(0));
        }
    }

    /**
     * Copies the list under the same lock that onDfmFound uses when it adds entries, so a view
     * never holds a list that the scanner keeps changing.
     */
    private static List<DNSSD_Info> copyPrinters() {

        synchronized (HelperUIDFM.class) {
            return new ArrayList<>(mPrinters);
        }
    }

    /**
     * Starts the search with a country-dependent filter. The invoker only serves as an anchor
     * argument for chooseDFM.
     */
    private void sendToPrinter(View invoker) {

        CountryCode cc;
        try {
            CWMResources mCwMResources = getController().getCEWE()
                    .getModule(CWMResources.class);
            cc = mCwMResources.getFactory().getArticleProvider()
                    .getPrimaryCountry();
        } catch (EntityNotFoundException | NullPointerException e2) {
            LoggerFactory.getLogger(getClass()).warn(
                    "failed to get countrycode", e2);
            cc = CountryCode.DE;
        }

        /**
         * OMS implementations are only shown outside of DE, AT and CH.
         */
        final boolean allowOMS = !(cc == CountryCode.DE || cc == CountryCode.AT || cc == CountryCode
                .CH);

        chooseDFM(new SilentFutureManager(), mController.getActivity(), invoker,
                LocToAnchor.BELOW_ANCHOR, new DfmSelector() {

                    // Called for each service the scanner reports, before duplicates are removed.
                    // Returning false drops the service for this scan, so it also cannot cancel
                    // the dead-man timer.
                    @Override
                    public boolean showDfm(DNSSD_Info service) {

                        String type = service.getServiceType();

                        // proceed only if the service is supported
                        if (DfmClients.getSupportedServices(
                                mController.getActivity()).contains(type)) {


                            // Upper-casing makes the prefix checks below independent of the case
                            // of the advertised type.
                            type = type.toUpperCase();

                            Log.d(getClass(),
                                    "Found a DFM: " + type + "/" + service.getAddress());

                            if (type.startsWith("_DOX")) {
                                Log.d(getClass(), "DFM: DOX-Implementation");
                                return true;
                            } else if (type.startsWith("_OMS")) {
                                Log.d(getClass(), "DFM: OMS-Implementation");
                                // use the decision from above
                                return allowOMS;
                            }

                            // default behaviour
                            Log.e(getClass(), "DFM: Unknown Implementation!!! Update this code "
                                    + "to enable proper filtering!");
                            // Supported types with an unrecognised prefix are still accepted
                            // rather than hidden.
                            return true;
                        }

                        // Types missing from the supported set are always rejected.
                        return false;
                    }
                });
    }

    /**
     * flags is accepted here but the body does not read it.
     */
    private void makeUI(int flags) {

        initLayout();
        // The controller's context is cast to WDYActivity only to load the title string.
        setActionbarTitle(
                ((WDYActivity) mController.getContext()).getString(R.string.pn_button_print_big));
    }

    private void initLayout() {

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        mViewPrinterWait = new ViewPrinterWait(mController);
        addView(mViewPrinterWait);
    }

    /**
     * Besides setting the title, it binds the up action to restoreWifiAndGoBack, so leaving
     * through the action bar also restores Wi-Fi.
     */
    private void setActionbarTitle(String title) {

        Log.w(getClass(),
                "Setting ActionBarCustomViewTitle from UIS_PrinterChooser! (Title: " + title
                        + ")");
        getActionbarConfigurator()
                .setHierarchyUpAction(title, new StandardActionbarConfigurator.OnMenuItemClicked() {

                    @Override
                    public void onMenuItemClicked(MenuItem mi) {
                        restoreWifiAndGoBack();

                    }
                }).apply();
    }

    /**
     * The incoming right and bottom are replaced by the controller's size, and left is forced to
     * 0. Both children get the same rectangle and are stacked on top of each other.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        r = this.mController.getWidth();
        b = this.mController.getHeight();
        mViewPrinterWait.layout(0, t, r, b);
        if (mViewPrinterChooser != null) {
            mViewPrinterChooser.layout(0, t, r, b);
        }
    }

    /**
     * Both children receive the parent's specs unchanged. The chooser is skipped until it exists.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        mViewPrinterWait.measure(widthMeasureSpec, heightMeasureSpec);
        if (mViewPrinterChooser != null) {

            mViewPrinterChooser.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Returning true consumes the back press after restoring Wi-Fi and navigating up.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        restoreWifiAndGoBack();
        return true;
    }

    /**
     * Destroys the network preference only if it was not handed to the upload state. The scanner
     * is stopped in a background task, so release() does not wait for stopScan.
     */
    @Override
    protected void release() {

        if (mNetPref != null) {

            mNetPref.destroy();
            mNetPref = null;
        }

        Task.create(Exec.inBackground(), () -> {

            if (dfmScanner != null)
                dfmScanner.stopScan();

            return std.Result.none();
        });
        super.release();
    }

    /**
     * Stops the scan, cancels the connect future and the pending selection timer, so none of them
     * can act on this state after it is switched away. It always returns false.
     */
    @Override
    protected boolean releasePriorStateChange(Runnable r2b) {

        dropViewListDialog();
        if (mConnectFuture != null) {

            mConnectFuture.cancel(true);
            mConnectFuture = null;
        }
        if (switchToPrinterSelectionTimer != null) {

            switchToPrinterSelectionTimer.cancel();
            switchToPrinterSelectionTimer = null;
        }
        return false;
    }

    /**
     * Stops discovery first. The upload state is only built when the switch actually happens,
     * using the chosen service, the project, the local files and the current network preference.
     */
    protected void goToNextState(final DNSSD_Info dfm) {

        dropViewListDialog();

        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {

            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {

                UIS_Upload<UICtrl, Activity> uis_upload = new UIS_Upload<>(
                        mController, mCwProjectAbstractPrints, dfm, "new PrinterChooser",
                        mLocalFiles, mNetPref);
                // Ownership of the preference passes to the upload state; clearing the field keeps
                // release() from destroying it.
                mNetPref = null;
                return uis_upload;
            }
        });
    }

    /**
     * Does nothing but stop the service scan, which also clears the busy flag.
     */
    public static void dropViewListDialog() {

        stopServiceScan();
    }

    /**
     * First task is connect to the DFMs SSID
     */
    private ListenableProgressFuture<Float, Boolean> tryToConnect(final FutureManager fm,
                                                                  final android.app.Activity context) {

        return GCD.submit("connect to DFM", new ProgressCallable<Float, Boolean>() {

            @Override
            public Boolean call() throws Exception {

                try {
                    WifiManager wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiFinder wifiFinder = new WifiFinder(context, SSIDS);

                    publishProgress(0F);

                    ListenableFuture<List<ScanResult>> netScanFuture;
                    // enable wifi to be able to scan networks
                    wifiManager.setWifiEnabled(true);
                    int i = 0;
                    List<ScanResult> networks = null;
                    // Up to 6 scans, each awaited for at most 10 one-second steps, with 500 ms
                    // between scans. The loop stops as soon as a non-empty list arrives.
                    do {
                        // Very ugly hack to give Wifi scanning a chance
                        // to work
                        if (i > 0)
                            Thread.sleep(500);

                        netScanFuture = wifiFinder.getNetworks(true);

                        // don't wait forever
                        int j = 0;
                        while (!netScanFuture.isDone() && j < 10) {

                            try {
                                // Interruption cancels the pending scan before rethrowing; the
                                // outer catch then restores Wi-Fi and the result is null.
                                Thread.sleep(1000);

                            } catch (InterruptedException ie) {

                                netScanFuture.cancel(true);

                                throw ie;
                            }

                            j++;

                            // NOTE: the scan takes the first 0.25 of the progress, spread
                            // over the retries and the 10 waiting steps per retry
                            publishProgress(j / 10F * 0.25F / WIFI_FINDER_MAX_RETRIES + i
                                    * 0.25F / WIFI_FINDER_MAX_RETRIES);
                        }

                        // A scan that is still running after 10 s is cancelled and leaves networks
                        // unchanged; only a finished scan supplies a list.
                        if (!netScanFuture.isDone())
                            netScanFuture.cancel(true);
                        else
                            networks = netScanFuture.get();

                        if (isCancelled())
                            throw new InterruptedException();

                        i++;

                        publishProgress(i * 0.25F / WIFI_FINDER_MAX_RETRIES);

                    } while ((networks == null || networks.size() <= 0)
                            && i < WIFI_FINDER_MAX_RETRIES);

                    // Snaps the progress to the end of the scan quarter even when fewer than 6
                    // scans were used.
                    publishProgress(0.25F);

                    // if there are CEWE networks, try to connect
                    boolean success = false;

                    // The current Wi-Fi state is saved before disconnecting. Every failure path
                    // after this point calls restoreWifi.
                    HelperUIDFM.saveWifi(context);
                    // connect to the first available CEWE network
                    WifiFinder.disconnect(getContext());
                    if (networks != null && networks.size() > 0) {
                        int k = 0;
                        do {

                            // Very ugly hack to give Wifi connecting a
                            // chance to work
                            if (k > 0)
                                Thread.sleep(500);

                            if (isCancelled())
                                throw new InterruptedException();

                            // Every retry uses the first network in the list. Example: two
                            // attempts until success give progress 0.25 + 2*0.25/6 ≈ 0.333.
                            ScanResult sr = networks.get(0);

                            success = wifiFinder.connect(sr);
                            k++;

                            publishProgress(0.25F + k * 0.25F / WIFI_FINDER_MAX_RETRIES);

                        } while (k < WIFI_FINDER_MAX_RETRIES && !success);
                    }

                    publishProgress(0.5F);

                    if (isCancelled())
                        throw new InterruptedException();

                    // Checks the thread's own interrupt flag as well as the future's cancelled
                    // state before waiting for an IP.
                    if (Thread.currentThread().isInterrupted()) {

                        throw new InterruptedException();
                    }
                    // Proceed only, if we actually have a WIFI connection
                    if (success) {

                        WifiManager wm = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);

                        int ip = 0;
                        int t = 0;

                        // An IP of 0 means no address yet. Exceptions from reading the connection
                        // info are ignored, and the loop simply polls again.
                        while (ip == 0) {
                            try {
                                ip = wm.getConnectionInfo().getIpAddress();
                                if (ip != 0) {
                                    break;
                                }
                            } catch (Exception e) {
                                //do nothing
                            }


                            if (isCancelled()) {
                                throw new InterruptedException();
                            }

                            if (t > WIFI_INIT_TIMEOUT) {

                                // if we have actually no connection for
                                // too long, abort and don't proceed
                                throw new Exception("Wasted too much time waiting for IP");
                            }

                            Thread.sleep(500);

                            t += 500;
                        }

                        Log
                                .d(getClass(), "Connected to network");

                        // Any preference left from an earlier connect is destroyed before a new
                        // Wi-Fi preference replaces it.
                        if (mNetPref != null) {

                            mNetPref.destroy();
                            mNetPref = null;
                        }
                        mNetPref = new NetworkPrioritizer.NetworkPreference(getContext(),
                                ConnectivityManager.TYPE_WIFI);


                        return true;

                    } else {

                        // Failure is told apart by whether Wi-Fi is still enabled. Wi-Fi is
                        // restored before either exception is thrown, so the exceptions carry no
                        // cleanup duty.
                        if (!wifiManager.isWifiEnabled()) {
                            HelperUIDFM.restoreWifi(context, fm, null);
                            throw new ExceptionWifiOff();
                        } else {
                            HelperUIDFM.restoreWifi(context, fm, null);
                            throw new ExceptionCEWEWifiNotFound();
                        }
                    }

                } catch (InterruptedException ie) {

                    HelperUIDFM.restoreWifi(context, fm, null);
                }
                return null;
            }
        });
    }

    /**
     * Find a list of DFMs
     */
    public void chooseDFM(FutureManager fm, android.app.Activity context, View invoker,
                          LocToAnchor locToAnchor, DfmSelector selector) {

        chooseDFM(fm, context, false, invoker, locToAnchor, selector);
    }

    private void chooseDFM(final FutureManager fm, final android.app.Activity context,
                           final boolean dontShowNoCewe, final View invoker,
                           final LocToAnchor locToAnchor,
                           final DfmSelector selector) {


        // compareAndSet lets only one caller through while a search is running; every other call
        // returns without doing anything.
        if (!mAlreadyScanning.compareAndSet(false, true)) {
            Log.d(HelperUIDFM.class, "Already scanning for DFMs.");
            return;
        }

        dropViewListDialog();
        // dropViewListDialog just cleared the busy flag through stopServiceScan, so it has to be
        // set again here.
        mAlreadyScanning.set(true);

        // cancel already running operation
        if (mConnectFuture != null) {

            mConnectFuture.cancel(true);
            mConnectFuture = null;
        }

        final Runnable recover = new Runnable() {

            @Override
            public void run() {

            }
        };

        // The network-location permission is requested first and the GPS one second, and both
        // callbacks run on the main thread. An error in either leaves this state through
        // restoreWifiAndGoBack.
        mController.getServicePermissions().requestFeatureLocationNetwork()
                .whenDone(Exec.inMain(), result -> {

                    if (result.hasErr()) {
                        recover.run();

                        // bail out
                        restoreWifiAndGoBack();
                        return std.Result.none();
                    }

                    mController.getServicePermissions().requestFeatureLocationGPS()
                            .whenDone(Exec.inMain(), result1 -> {

                                if (result1.hasErr()) {
                                    recover.run();

                                    // bail out
                                    restoreWifiAndGoBack();
                                    return std.Result.none();
                                }

                                // Deferred so it only runs once location services are confirmed.
                                // The future is shown by the FutureManager with the
                                // looking-for-station message and can be cancelled by the user.
                                final Runnable r = () -> {
                                    mConnectFuture = tryToConnect(fm, context);
                                    fm.prepare(mConnectFuture)
                                            .setMessageObject(R.string.uis_pinstantprint_looking_station)
                                            .setCancelable(true)
                                            .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {

                                                // Chooses the reaction from the cause type. Every
                                                // branch restores Wi-Fi first, and only a
                                                // cancellation ends without a dialog or a retry.
                                                // Afterwards the busy flag is cleared and the method
                                                // returns true.
                                                @Override
                                                public boolean intercept(ListenableFuture<?> future,
                                                                         Throwable t) {

                                                    if (t.getCause() instanceof ExceptionCEWEWifiNotFound) {
                                                        HelperUIDFM.restoreWifi(context, fm, null);
                                                        showDlgNoCeweWifi(fm, context, invoker,
                                                                locToAnchor, selector);
                                                    } else if (t.getCause() instanceof ExceptionWifiOff) {

                                                        HelperUIDFM.restoreWifi(context, fm, null);
                                                        showDlgWifi(context, invoker);


                                                    } else if (t.getCause() instanceof CancellationException) {
                                                        HelperUIDFM.restoreWifi(context, fm, null);
                                                    } else {
                                                        HelperUIDFM.restoreWifi(context, fm, null);
                                                        // General failures go to showFail, which either
                                                        // retries once or shows the failure message,
                                                        // depending on dontShowNoCewe.
                                                        showFail(fm, context,
                                                                dontShowNoCewe, invoker, locToAnchor,
                                                                selector);
                                                    }

                                                    mAlreadyScanning.set(false);

                                                    return true;

                                                }
                                            })
                                            .attach()
                                            .addCallback(new PostFutureCallback<Boolean>() {

                                                // Only a result of TRUE starts service discovery. A
                                                // null from an interrupted connect does nothing
                                                // here.
                                                @Override
                                                protected void onCompleted(Boolean result) {

                                                    // proceed only, if we
                                                    // were
                                                    // successfull

                                                    if (result != null && result) {


                                                        try {

                                                            Log.d(getClass(), "Starting scan");

                                                            // show a list of DFMs and choose on
                                                            // of them
                                                            initiateServiceScan(fm, context,
                                                                    dontShowNoCewe, invoker,
                                                                    locToAnchor, selector);
                                                        } catch (InvalidArgument ia) {
                                                            ia.printStackTrace();
                                                        }
                                                    }
                                                }

                                                // Cancellation, failure and finish all clear the
                                                // busy flag so that a later chooseDFM call can run
                                                // again.
                                                @Override
                                                protected void onCancelled(Boolean wasInterrupted) {

                                                    Log.d(getClass(), "Got cancelled");
                                                    mAlreadyScanning.set(false);
                                                    super.onCancelled(wasInterrupted);
                                                }

                                                protected void onFailed(Throwable throwable) {

                                                    Log.d(getClass(),
                                                            "Failed with " + throwable.toString());
                                                    mAlreadyScanning.set(false);
                                                    super.onFailed(throwable);
                                                    throwable.printStackTrace();
                                                }

                                                public void onFinished() {

                                                    mAlreadyScanning.set(false);
                                                    super.onFinished();
                                                }
                                            });
                                };

                                // Checks location services before connecting and runs r only when
                                // they are available. Otherwise it shows a dialog whose retry
                                // button runs this same runnable again through this.
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        // check, if the user disabled
                                        // location services
                                        ServicePermissions p = getController().getServicePermissions();
                                        if (!Locatiety.isLocationServiceAvailable(p.getActivity())) {

                                            // show a message box and let the user go to settings
                                            final Runnable retry = this;

                                            Dlg.buildMessage(p.getActivity())
                                                    .setTitle(de.brilaro.cewe.applib.core.R.string.dlg_loc_title)
                                                    .setMessage(R.string.dfm_loc_disabled_message)
                                                    .addButton(de.brilaro.cewe.applib.core.R.string.dlg_loc_btn_opensettings,
                                                            new OnClickListener() {

                                                                @Override
                                                                public void onClick(Dialog dlg) {

                                                                    // Opens the system location settings without
                                                                    // dismissing the dialog, so the user can come back
                                                                    // and press retry.
                                                                    Intent intent = new Intent(
                                                                            "android.settings.LOCATION_SOURCE_SETTINGS");

                                                                    p.getActivity().startActivity(intent);
                                                                }
                                                            })
                                                    .addButton(de.brilaro.cewe.applib.core.R.string.dfm_retry, new OnClickListener() {

                                                        @Override
                                                        public void onClick(Dialog dlg) {

                                                            dlg.dismiss();
                                                            retry.run();
                                                        }
                                                    }).setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

                                                @Override
                                                public void onDismiss(DialogMessage dlg,
                                                                      boolean bCanceled) {

                                                    // Only a cancel-type dismissal leaves the state; the
                                                    // retry button dismisses the dialog without
                                                    // triggering the exit.
                                                    if (bCanceled) {
                                                        restoreWifiAndGoBack();
                                                    }
                                                }
                                            }).create().show();

                                        } else {

                                            r.run();
                                        }
                                    }
                                }.run();
                                return std.Result.none();
                            });
                    return std.Result.none();
                });
    }

    /**
     * Waits a little bit and then restarts the whole process.
     */
    private void waitAndTryAgain(final FutureManager fm, final android.app.Activity context,
                                 final View invoker, final LocToAnchor locToAnchor,
                                 final DfmSelector selector) {

        // The 2 s sleep runs as a submitted task shown with the same looking-for-station message.
        // When it completes, chooseDFM runs again with dontShowNoCewe true, so a second general
        // failure shows the failure message instead of another retry.
        fm.prepare(GCD.submit("printersearch_retry", new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                Thread.sleep(2000);
                return null;
            }
        })).setMessageObject(R.string.uis_pinstantprint_looking_station).attach()
                .addCallback(new PostFutureCallback<Void>() {

                    @Override
                    protected void onCompleted(Void result) {

                        super.onCompleted(result);
                        chooseDFM(fm, context, true, invoker, locToAnchor, selector);

                    }

                    @Override
                    protected void onFailed(Throwable throwable) {

                        super.onFailed(throwable);
                        throwable.printStackTrace();
                    }

                });
    }

    /**
     * Stops discovery, then picks between the one-time delayed retry and the final failure message
     * according to the flag.
     */
    private void showFail(final FutureManager fm, final android.app.Activity context,
                          final boolean doontShowNoCewe, final View invoker,
                          final LocToAnchor locToAnchor,
                          final DfmSelector selector) {

        dropViewListDialog();

        if (!doontShowNoCewe) {

            Log.d(HelperUIDFM.class, "Couldn't find printer. Will try again once.");
            waitAndTryAgain(fm, context, invoker, locToAnchor, selector);
        } else {
            Dlg.showMessage(context, R.string.dfm_connect_fail);
        }
    }

    /**
     * Tells the user that no DFM was found and offers to retry the search.
     * Unless a retry is requested, dismissing the dialog restores the wifi and goes back.
     */
    private void showDlgNoCeweWifi(final FutureManager fm, final android.app.Activity context,
                                   final View invoker,
                                   final LocToAnchor locToAnchor, final DfmSelector selector) {

        Log.d(getClass(), "showDlgNoCeweWifi");

        dropViewListDialog();

        // Each button dismisses the dialog, so the dismiss listener runs for both. This flag lets
        // it tell a retry apart from a cancel.
        final RefBoolean retryRequested = new RefBoolean();
        Dlg.buildMessage(context).setMessage(R.string.uis_pinstantprint_no_found)
                .addButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(Dialog dlg) {

                        Log.d(getClass(), "showDlgNoCeweWifi: dont try again");
                        retryRequested.set(false);
                        dlg.dismiss();
                    }
                })
                .addButton(R.string.dfm_retry, new OnClickListener() {

                    @Override
                    public void onClick(Dialog dlg) {

                        Log.d(getClass(), "showDlgNoCeweWifi: try again");
                        retryRequested.set(true);
                        dlg.dismiss();
                        // Called after the dismiss, with dontShowNoCewe true, so a general failure
                        // on this retry shows the failure message directly.
                        chooseDFM(fm, context, true, invoker, locToAnchor, selector);
                    }
                })
                .create().show().setOnDismissListener(
                new Dialog.ListenerOnDismiss<DialogMessage>() {

                    @Override
                    public void onDismiss(DialogMessage dlg, boolean bCanceled) {

                        if (!retryRequested.get()) {

                            restoreWifiAndGoBack();
                        }
                    }
                });
    }

    /**
     * Cancel leaves the state. The settings button only opens the Wi-Fi settings and closes the
     * dialog, so no retry or navigation follows from it.
     */
    private void showDlgWifi(final android.app.Activity context, View invoker) {

        Log.d(getClass(), "showDlgWifi()");
        dropViewListDialog();

        Dlg.buildMessage(context).setMessage(R.string.dfm_wifi_off)
                .addButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(Dialog dlg) {
                        dlg.dismiss();
                        restoreWifiAndGoBack();
                    }
                })
                .addButton(R.string.dfm_open_wifi_settings, new OnClickListener() {

                    @Override
                    public void onClick(Dialog dlg) {

                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // The flag starts the settings screen as a new task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        dlg.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Holds both this instance's monitor and the HelperUIDFM.class lock for the whole setup, which
     * is the same lock used by the listener and by copyPrinters. It replaces any running scanner,
     * resets the printer list, arms a 33 s dead-man timer, and always returns true.
     */
    public synchronized boolean initiateServiceScan(FutureManager fm, android.app.Activity context, boolean retry,
                                                    View anchor, LocToAnchor lta, DfmSelector dfmSelector) throws InvalidArgument {

        synchronized (HelperUIDFM.class) {

            Log.d(UIS_PrinterChooser.class, "Init'ing service scan");

            if (dfmScanner != null) {

                dfmScanner.stopScan();
                dfmScanner = null;
            }

            mAlreadyScanning.set(true);

            // The timer is created before the scan starts, so a service found right away can
            // already cancel it.
            deadManTimer = new Timer("DFMdeadManTimer");
            dfmScanner = new DfmScanner(context);

            mPrinters = new ArrayList<>();
            dfmScanner.startScan(new DfmScanner.Listener() {

                // Filters through the selector first. Then, under the lock, the first accepted
                // service cancels the dead-man timer, duplicates are dropped, and the selection
                // timer is scheduled once.
                @Override
                public void onDfmFound(DNSSD_Info service) {

                    Log.d(getClass(), "DfmSearchResult " + service.getName());

                    if (!dfmSelector.showDfm(service)) {
                        return;
                    }

                    synchronized (HelperUIDFM.class) {

                        if (deadManTimer != null) {

                            deadManTimer.cancel();
                            deadManTimer = null;
                        }

                        // Example: A at one address, A with the same desc at a second address, and
                        // B give a list of A and B, in the order they were found.
                        for (DNSSD_Info dfm : mPrinters) {

                            // avoid duplicates
							/*
                             * Note: If an already known DFM advertises
							 * under another address, it will not be added
							 * again, since DFMs are compared by their
							 * "desc" info.
							 */
                            if (dfm.getInfo("desc").equals(
                                    service.getInfo("desc"))) {
                                return;
                            }
                        }

                        mPrinters.add(service);

                        // allows to account for latency
                        if (switchToPrinterSelectionTimer == null) {

                            switchToPrinterSelectionTimer = new Timer("PrinterSelectionTimer");
                            // 2000 ms after the first accepted service, switchToPrinterSelection
                            // runs with whatever has been collected by then.
                            switchToPrinterSelectionTimer.schedule(new TimerTask() {

                                                                       @Override
                                                                       public void run() {
                                                                           switchToPrinterSelection();
                                                                       }
                                                                   }, 2000
                            );
                        }
                    }
                }
            });


            // After 33000 ms with no accepted service, stops the scan in a submitted task if the
            // timer is still set. Either way it then posts the no-station dialog to the main
            // thread.
            deadManTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    GCD.submit("stopScanningAndShowRetryDialog", new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {

                            Log.d(getClass(), "No search results after dead-man period");

                            synchronized (HelperUIDFM.class) {

                                // The null check under the lock skips stopping the scan if a found
                                // service cleared the timer in the meantime.
                                if (deadManTimer != null) {

                                    stopServiceScan();
                                }
                            }

                            return null;
                        }

                    }).addCallback(new FutureCallback<Object>() {

                        @Override
                        public void onSuccess(Object result) {

                            // The dialog touches the UI, so it is posted to the main looper
                            // instead of running on the task's thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    dropViewListDialog();
                                    showDlgNoCeweWifi(fm, context, anchor, lta,
                                            dfmSelector);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable t) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    dropViewListDialog();
                                    showDlgNoCeweWifi(fm, context, anchor, lta,
                                            dfmSelector);
                                }
                            });

                        }
                    });
                }
            }, 33000);
        }

        return true;
    }

    /**
     * Static and synchronized on the class, so it can be called without an instance. It cancels
     * the dead-man timer, stops the current scanner in the background, clears the shared
     * references and resets the busy flag.
     */
    public synchronized static boolean stopServiceScan() {

        if (deadManTimer != null) {

            deadManTimer.cancel();
            deadManTimer = null;
        }

        // The scanner is captured before the field is cleared, so the background task stops this
        // exact instance even if a new scan has replaced the field in the meantime.
        final DfmScanner scanner = dfmScanner;

        GCD.submit("stopScanner", new Callable<Object>() {

            @Override
            public Object call() {

                if (scanner != null) {

                    scanner.stopScan();
                }
                return null;
            }
        });

        dfmScanner = null;
        mAddPrinter = null;

        mAlreadyScanning.set(false);
        return true;
    }

    /**
     * Filter passed to chooseDFM and initiateServiceScan. sendToPrinter supplies the
     * implementation that checks service type and country.
     */
    public interface DfmSelector {
        /**
         * Offers the user a DFM found in the system, the passed
         * parameter allows to prefilter DFMs.
         */
        boolean showDfm(final DNSSD_Info serviceInfo);
    }
}
