/*
 * Runs futures behind a delayed progress dialog and turns their failures into user-facing error
 * dialogs. prepare wraps a future in a builder whose callback schedules the progress dialog when
 * attached, closes it on success, cancel or intercepted error, and on failure hands the throwable
 * to showExceptionDialog. Every callback made by one manager shares the pending show runnable and
 * a list of weakly held progress dialogs, so dismiss can clear both at once. The static helpers
 * sort a throwable into SSL, network, maintenance, partner-disabled, out-of-memory or crash cases,
 * and build the matching dialogs, most of which also publish an error broadcast.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.io.TimeoutException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.services.Services;

/**
 * Handle a {@link java.util.concurrent.Future} and encapsulate the non concurrency aware {@link UIController} within
 * a {@link de.brilaro.core.concurrent.FutureManager}.
 */
public class DefaultFutureManager<UICtrl extends UIController<?>> implements FutureManager
{
    /**
     * The one pending delayed progress-dialog show for this manager, shared by all callbacks from
     * prepare; it is null once the runnable has run or been removed, so a new attach first removes
     * any older pending show.
     */
    private   Runnable                    mRunShowDlg;
    /**
     * Weak references to progress dialogs currently shown, guarded by synchronizing on the list
     * itself because closeDlg and dismiss may run on different threads; weak references let
     * dialogs that are no longer held elsewhere be collected.
     */
    private List<WeakReference<Dialog>> mDialogTrackingList = new ArrayList<>();
    private Context mContext;
    private Logger  mLogger = LoggerFactory.getLogger(getClass());
    private UICtrl mController;

    public DefaultFutureManager()
    {
    }

    /**
     * Same as calling the default constructor and then setUIController.
     */
    public DefaultFutureManager(UICtrl controller)
    {
        setUIController(controller);
    }

    /**
     * Must be called before prepare is used, since attaching and closing go through mController;
     * the context is read from the controller here, so a null controller fails at once.
     */
    public void setUIController(UICtrl controller)
    {
        this.mContext = controller.getContext();
        this.mController = controller;
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future)
    {
        // Each call builds a fresh callback with its own progress dialog and builder reference,
        // while the pending runnable and tracking list stay shared across calls.
        return new MyEnvironmentBuilder<V>(future, new FutureManager.FutureManagerCallback<V>()
        {
            // The progress dialog this callback showed, or null before the delayed show runs and
            // after closeDlg.
            private Dialog mDlgProgress;
            private FutureEnvironmentBuilder<V> mBuilder;
            // Starts true and gates the error dialog in onFailure; when false the failure is
            // ignored entirely, including closing the progress dialog.
            private boolean mDoErrorHandling = true;

            @Override
            public void onSuccess(V result)
            {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable t)
            {
                // Closes the progress dialog before the error dialog opens, and wires the
                // builder's retry and cancel tasks to the error dialog's buttons.
                if (mDoErrorHandling)
                {
                    mLogger.warn("got unhandled error", t);
                    closeDlg();
                    showExceptionDialog(getController(), t, this.mBuilder.getFutureFailedTryAgainTask(), this
                            .mBuilder.getFutureFailedCancelTask(), null);
                }
            }

            @Override
            public void onProgress(Object state)
            {

            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder)
            {
                // Keeps the builder so onFailure can read its retry and cancel tasks later.
                this.mBuilder = builder;
                mBuilder.backtrace();
                // The message may be a string resource id or a plain string; an Integer is
                // resolved through the context's resources, and any other non-String type would
                // fail on the cast below.
                Object tmpMsg = builder.getMessageObject();

                if (tmpMsg instanceof Integer)
                {
                    tmpMsg = mContext.getResources().getString(((Integer) tmpMsg).intValue());
                }
                final String msg = (String) tmpMsg;

                de.brilaro.android.core.ui.dialogs.DialogBuilderFactory.getInstance()
                        .newDialogBuilderProgress(getContext()).setCancelable(builder.isCancelable());

                //cancel a still pending show of a previous progress dialog
                if (mRunShowDlg != null)
                {
                    mController.removeCallbacks(mRunShowDlg);
                }
                // The runnable shows the dialog, records it in the tracking list and then clears
                // mRunShowDlg to mark that nothing is pending. The dialog is cancelable only when
                // the builder is, and the last argument asks for an indeterminate display when the
                // builder reports no progress.
                mRunShowDlg = () -> {
                    mDlgProgress = Dlg.showFuture(getContext(), Optional.some(msg), builder
                            .isCancelable() ? ViewProgressTaskList.TaskType.CANCELABLE : ViewProgressTaskList
                            .TaskType
                            .NOT_CANCELABLE, mBuilder.getFuture(), !builder.hasProgress());

                    mDlgProgress.show();
                    synchronized (mDialogTrackingList)
                    {
                        mDialogTrackingList.add(new WeakReference<>(mDlgProgress));
                    }
                    mRunShowDlg = null;
                };

                // Shows immediately only with zero delay on the main thread; a zero delay on any
                // other thread still goes through postDelayed, so the dialog is never created
                // directly from a worker thread.
                if (builder.getProgressDelay() == 0 && Thread.currentThread().equals(Looper.getMainLooper()
                        .getThread()))
                {
                    mRunShowDlg.run();
                }
                else
                {
                    mController.postDelayed(mRunShowDlg, builder.getProgressDelay());
                }

            }

            // A cancelled future just closes the dialog, with no error shown.
            @Override
            public void onCancelled(V result)
            {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable t)
            {
                mLogger.warn("got intercepted error", t);
                closeDlg();
            }

            // Dismisses this callback's dialog and removes only the first tracking entry that
            // refers to that same instance, then drops any pending show so a delayed dialog cannot
            // appear after the future has finished.
            private void closeDlg()
            {
                if (mDlgProgress != null)
                {
                    mDlgProgress.dismiss();
                    synchronized (mDialogTrackingList)
                    {
                        for (int i = 0; i < mDialogTrackingList.size(); i++)
                        {
                            WeakReference<Dialog> ref = mDialogTrackingList.get(i);
                            Dialog dlg = ref.get();
                            if (dlg == mDlgProgress)
                            {
                                mDialogTrackingList.remove(i);
                                break;
                            }
                        }
                    }
                    mDlgProgress = null;
                }
                if (mRunShowDlg != null)
                {
                    mController.removeCallbacks(mRunShowDlg);
                    mRunShowDlg = null;
                }
            }
        });
    }

    @Override
    public void dismiss()
    {

        //reset any trackings
        if (mRunShowDlg != null)
        {
            mController.removeCallbacks(mRunShowDlg);
        }
        mRunShowDlg = null;

        synchronized (mDialogTrackingList)
        {
            // Entries whose dialog has already been collected are skipped; every entry is dropped
            // afterwards, whether its dialog was live or not.
            for (WeakReference<Dialog> wRef : mDialogTrackingList)
            {
                Dialog d = wRef.get();
                if (d != null)
                {
                    d.dismiss();
                }
            }
            mDialogTrackingList.clear();
        }
    }

    public Context getContext()
    {
        return mContext;
    }

    public UIController getController()
    {
        return mController;
    }

    /**
     * Only exists to reach the protected FutureEnvironmentBuilder constructor from prepare.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V>
    {

        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback)
        {
            super(future, callback);
        }
    }

    /**
     * Runs on a GCD task: tries a load-balancing request with developer server data and test
     * client data. The result is true when the call returns and false when it throws
     * XTCIException; any other exception ends up in the returned future instead.
     */
    private static ListenableFuture<Boolean> isNetworkAvailable()
    {
        return GCD.submit("isNetworkAvailable", new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                XTCIImpl xtci = new XTCIImpl();
                try
                {
                    xtci.getLoadBalancingServer(XTCIServerData.createDeveloper(), XTCIClientData.createTest
                            (XTCIKeyaccount.DE_MC));
                    return true;
                }
                catch (XTCIException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Unwraps the Err into an exception and delegates to the Throwable overload with the same
     * arguments.
     */
    public static <UICtrl extends UIController> void showExceptionDialog(final UICtrl controller, Err<?> err,
            Runnable tryAgain, Runnable cancel, Dialog.ListenerOnDismiss listenerOnDismiss)
    {
        showExceptionDialog(controller, err.asException(), tryAgain, cancel, listenerOnDismiss);
    }

    /**
     * Opens the system detail settings page for this app's own package, built as a package: URI
     * from the context's package name.
     */
    public static void showPermissions(Context c)
    {
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package", c.getPackageName(), null)); // app
        // package
        // name
        c.startActivity(myAppSettings);
    }

    public static <UICtrl extends UIController> void showExceptionDialog(final UICtrl
                                                                                 controller, Throwable t,
                                                                         final Runnable
                                                                                 tryAgain,
                                                                         final Runnable cancel, final Dialog
                                                                                 .ListenerOnDismiss listenerOnDismiss)
    {
        // The branches are tried in this order, and the first match wins. In the network branch
        // below, the controller check covers the whole condition.
        // Each TimeoutException and InterruptedIOException test counts only together with its
        // stack-trace message.
        if (controller != null && XTCIException.isException(t, -10012))
        {
            //if the server is reachable this is an SSL problem, otherwise a missing connection

            controller.handleFuture(isNetworkAvailable()).addCallback(new PostFutureCallback<Boolean>()
            {
                @Override
                protected void onCompleted(Boolean available)
                {
                    super.onCompleted(available);
                    // Reachable server: a non-cancelable hint dialog whose only OK button
                    // dismisses and then runs cancel; tryAgain is not offered here. Unreachable:
                    // falls back to the internet error dialog.
                    if (available)
                    {

                        DialogBuilderMessage dlgb = de.brilaro.android.core.ui.dialogs.DialogBuilderFactory
                                .getInstance().newDialogBuilderMessage(controller.getContext());

                        dlgb.setTitle(TextRes.from(R.string.message_title_hint));
                        dlgb.setMessage(TextRes.from(R.string.message_ssl_error));
                        dlgb.setCancelable(false);
                        dlgb.addButton(TextRes.from(R.string.button_okay), new OnClickListener()
                        {
                            @Override
                            public void onClick(final Dialog dialog)
                            {
                                dialog.dismiss();
                                if (cancel != null)
                                {
                                    cancel.run();
                                }
                            }
                        });
                        DialogMessage dlg = dlgb.create().show();
                        dlg.setOnDismissListener(listenerOnDismiss);
                        // Here the error broadcast is published after the dialog is shown, unlike
                        // the dialog factories below, which publish before building.
                        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus()
                                .publish("erb", ErrorBroadcast.class);
                        b.onShowError(t.toString());
                    }
                    else
                    {
                        showInternetDialog(controller, t, tryAgain, cancel, listenerOnDismiss);
                    }
                }
            });

        }
        else if (controller != null && (XTCIException.isNetworkException(t) || Objects.traceContains(t,
                UnknownHostException.class) || Objects.traceContains(t, "java.net.ProtocolException") ||
                Objects.traceContains(t,
                        ConnectException.class) || Objects
                .traceContainsMessage(t, "BufferedInputStream is closed") ||
                Objects.traceContainsMessage(t, "unexpected end of stream") ||
                Objects.traceContains(t, SocketException.class) ||
                Objects.traceContains(t, "java.net.SocketTimeoutException") ||
                Objects.traceContains(t, "org.xml.sax.SAXParseException") ||
                Objects.traceContains(t, SSLHandshakeException.class) ||
                Objects.traceContains(t, SSLException.class) ||
                Objects.traceContains(t, TimeoutException.class) && Objects.traceContainsMessage(t, "XTCIImpl") ||
                Objects.traceContains(t, java.util.concurrent.TimeoutException.class) && Objects
                        .traceContainsMessage(t, "ImplClientEngineURLConnection") ||
                Objects.traceContains(t, InterruptedIOException.class) && Objects
                        .traceContainsMessage(t, "ImplClientEngineURLConnection")
                ))
        {
            //network related failures are shown as internet errors
            showInternetDialog(controller, t, tryAgain, cancel, listenerOnDismiss);
        }
        else if (controller != null && XTCIException.isException(t, 1005))
        {
            // getDialogForMaintenance only builds the dialog, so it must be shown here.
            getDialogForMaintenance(controller, tryAgain, t).show();
        }
        else if (controller != null && XTCIException.isException(t, 1))
        {
            //disabled

            CWResources         cwr = controller.getCEWE().getModule(CWMResources
                    .class).getFactory();

            if (cwr != null)
            {
                try
                {
                    cwr.getServiceProvider().getKeyaccountName();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            DialogBuilderMessage dlgb = de.brilaro.android.core.ui.dialogs.DialogBuilderFactory.getInstance()
                    .newDialogBuilderMessage(controller.getContext());

            dlgb.setTitle(TextRes.from(R.string.say_error));
            dlgb.setMessage(TextRes.from(R.string.error_partner_disabled));
            // The single Next button restarts the controller's modules before dismissing, and
            // there is no cancel path, so cancel and tryAgain are not used in this branch.
            dlgb.addButton(TextRes.from(R.string.button_next), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    controller.restartModules();
                    dialog.dismiss();
                }
            });
            DialogMessage dlg = dlgb.create().show();
            dlg.setOnDismissListener(listenerOnDismiss);

        }
        else if (Objects.traceContains(t, OutOfMemoryRuntimeException.class)
                || Objects.traceContains(t, OutOfMemoryError.class))
        {
            ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
            b.onShowError(t.toString());

            DialogBuilderMessage dlgb = de.brilaro.android.core.ui.dialogs.DialogBuilderFactory.getInstance()
                    .newDialogBuilderMessage(controller.getContext());
            dlgb.setTitle(TextRes.from(R.string.say_error));
            dlgb.setMessage(TextRes.from(R.string.out_of_memory));
            // Runs cancel before dismissing, the reverse of the order in the SSL hint dialog.
            dlgb.addButton(TextRes.from(R.string.button_okay), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    if (cancel != null)
                    {
                        cancel.run();
                    }
                    dialog.dismiss();
                }
            });
            DialogMessage dlg = dlgb.create().show();
            dlg.setOnDismissListener(listenerOnDismiss);
        }
        else
        {
            // Reached with a null controller for any throwable that none of the earlier branches
            // matched.
            if (controller == null)
            {
                throw new IllegalStateException("Controller can't be null here!");
            }

            // Passes a fallback that shows the crash dialog and one case: a DSErr of type
            // ServiceUnavailable found in the trace, which shows the internet error dialog with
            // the retry and cancel tasks instead.
            Lang.matchTrace(t, Lang.unmatched((e) -> showCrashDialog(controller, t, listenerOnDismiss)), Lang.is
                    (DSErr.class, DSErr.DSErrType.ServiceUnavailable, (err) -> showInternetDialog(controller,
                            t,tryAgain,cancel,listenerOnDismiss)));
        }
    }

    /**
     * Always builds the internet dialog without the start-screen button, shows it, and returns
     * None.NIL so it can serve as a match result.
     */
    private static None showInternetDialog(UIController controller, Throwable t, Runnable tryAgain,
                                                    Runnable cancel, Dialog.ListenerOnDismiss listenerOnDismiss)
    {
        Dialog dlg = getDialogErrorInternet(controller, false, tryAgain, cancel,t,listenerOnDismiss);
        dlg.show();
        return None.NIL;
    }

    private static None showCrashDialog(UIController controller, Throwable t, Dialog.ListenerOnDismiss listenerOnDismiss)
    {
        // Submits the throwable with the current thread to the crash UI service. When that
        // completes, the dismiss listener is called on the main executor with a null dialog and
        // false, and the result passes through unchanged.
        Services.runOnce(controller, ServiceAndroidCrashUI.class, (ui)-> ui.submit(Thread.currentThread(),t).whenDone(Exec.inMain(), (res)->
        {
            if (listenerOnDismiss != null)
            {
                listenerOnDismiss.onDismiss(null,false);
            }
            return res;
        }));

        return None.NIL;
    }

    public static void showExceptionDialog(Throwable t, Runnable tryAgain, Runnable cancel, final Dialog.ListenerOnDismiss
            listenerOnDismiss)
    {

        // A null controller means the four controller-guarded branches are skipped, so anything
        // that is not an out-of-memory error reaches the final branch and throws
        // IllegalStateException.
        showExceptionDialog(null, t, tryAgain, cancel, listenerOnDismiss);
    }

    /**
     * Publishes the error broadcast and records a NETWORK_UNKNOWNSERVICE analytics issue while
     * building. The returned dialog is not shown, and it cannot be cancelled, so its button is the
     * only way out.
     */
    public static Dialog getDialogForMaintenance(final UIController controller, final Runnable tryAgain, Throwable
            ex)
    {
        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
        b.onShowError(ex.toString());

        DialogBuilderMessage dlgb = DialogBuilderFactory.getInstance()
                .newDialogBuilderMessage(controller.getContext());
        dlgb.setTitle(TextRes.from(R.string.error_noservers_title));
        dlgb.setMessage(TextRes.from(R.string.error_noservers_generic));
        dlgb.setCancelable(false);
        // With a retry task the only button dismisses and retries; without one it offers a plain
        // OK that just dismisses.
        if (tryAgain != null)
        {
            dlgb.addButton(TextRes.from(R.string.retry), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                    tryAgain.run();
                }
            });
        }
        else
        {
            dlgb.addButton(TextRes.from(R.string.button_okay), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                }
            });
        }

        CWMAnalytics cwma = controller.getCEWE().getModule(CWMAnalytics.class);
        cwma.getAnalytics().eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
        return dlgb.create();
    }

    /**
     * Builds a cancelable dialog whose content view explains the internet error for ex. Buttons in
     * order: start screen (only when testServers), open settings, and retry (only with tryAgain).
     * The dialog is returned without being shown.
     */
    public static Dialog getDialogErrorInternet(final UIController controller, final boolean testServers,
                                                final Runnable tryAgain,
                                                final Runnable cancel, Throwable ex, Dialog.ListenerOnDismiss listenerOnDismiss)
    {
        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
        b.onShowError(ex.toString());

        final DialogBuilderContent db = DialogBuilderFactory.getInstance().newDialogBuilderContent(controller
                .getContext());

        db.setTitle(TextRes.from(R.string.error_nointernet_title));
        db.setContent(new ViewErrorInternet(controller.getContext(), ex, Optional.some(new
              DefaultSourceNameProvider()),Optional.some(new CWInternetErrorCallback(controller))));



        db.setCancelable(true);
        if (testServers)
        {
            db.addButton(TextRes.from(R.string.tostartscreen), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                    controller.goBackToHome();
                }
            });
        }

        // Opening settings clears the project check log but leaves the dialog open, so the user
        // can come back to it.
        db.addButton(TextRes.from(R.string.button_opensettings), new OnClickListener()
        {
            @Override
            public void onClick(final Dialog dialog)
            {
                ProjectCheckLog.getInstance().clear();
                controller.openNetworkSettings();
            }
        });

        if (tryAgain != null)
        {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                    tryAgain.run();
                }

            });
        }

        final Dialog dlg = db.create();
        // The cancel task runs only when the user closed the dialog; a dismissal by a button does
        // not run it. The caller's listener is called in both cases, after cancel.
        dlg.setOnDismissListener((dialog,closedByUser)->{
            if(closedByUser)
            {
                if(cancel != null)
                {
                    cancel.run();
                }
            }
            if(listenerOnDismiss != null)
            {
                listenerOnDismiss.onDismiss(dialog,closedByUser);
            }
        });

        return dlg;
    }

    /**
     * Publishes an error broadcast with no message and returns a non-cancelable dialog whose one
     * button resets the app.
     */
    public static Dialog getDialogClientDisabled(final UIController controller)
    {
        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
        b.onShowError(null);

        DialogBuilderMessage dlgb = DialogBuilderFactory.getInstance()
                .newDialogBuilderMessage(controller.getContext());
        dlgb.setTitle(TextRes.from(R.string.say_error));
        dlgb.setMessage(TextRes.from(R.string.error_partner_unavailable));
        dlgb.setCancelable(false);

        dlgb.addButton(TextRes.from(R.string.button_close), new OnClickListener()
        {
            @Override
            public void onClick(final Dialog dialog)
            {
                // Marks setup as incomplete and commits the configuration before resetting. An
                // IOException from commit is rethrown unchecked, so in that case the reset and
                // dismiss below do not run.
                CWMSetup          setup  = controller.getCEWE().getModule(CWMSetup.class);
                setup.getConfiguration().setSetupComplete(false);
                try
                {
                    controller.getCEWE().getModule(CWMConfiguration.class).commit();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
                controller.resetApplication();
                dialog.dismiss();
            }
        });
        return dlgb.create();
    }

    /**
     * limit is divided by 1000 twice, rounded up and kept at least 1, so the message never asks
     * for zero space.
     */
    public static Dialog getDialogNotEnoughSpace(final UIController controller, long limit, final Runnable close,
                                                 final Runnable tryAgain)
    {
        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
        b.onShowError(null);

        DialogBuilderMessage dlgb = DialogBuilderFactory.getInstance()
                .newDialogBuilderMessage(controller.getContext());
        dlgb.setTitle(TextRes.from(R.string.message_title_hint));
        // Example: a limit of 2,500,000 gives 2.5 and shows 3; 1,000,000 gives exactly 1; 0 or
        // 400,000 gives 0 or 0.4, and the floor lifts both to 1.
        long freeSpace = Math.max((long) Math.ceil(limit / 1000. / 1000.), 1L);
        dlgb.setMessage(controller.getContext().getString(R.string.not_enough_space_free_at_least_x, freeSpace));

        if (tryAgain != null)
        {
            dlgb.addButton(TextRes.from(R.string.retry), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                    tryAgain.run();
                }

            });
        }
        // Close is always present and, together with the non-cancelable setting, is the only way
        // to leave without retrying; close runs after the dismiss.
        dlgb.addButton(TextRes.from(R.string.button_close), new OnClickListener()
        {
            @Override
            public void onClick(final Dialog dialog)
            {
                dialog.dismiss();
                if (close != null)
                {
                    close.run();
                }
            }
        });
        dlgb.setCancelable(false);
        return dlgb.create();
    }

    /**
     * Unlike the other factories, the title is a ready string rather than a resource, and the
     * message is a fixed generic exception text.
     */
    public static Dialog getDialogRetryAgain(final UIController controller, String title, final Runnable close, final Runnable tryAgain, final Throwable cause)
    {
        ErrorBroadcast b = MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class);
        b.onShowError(null);

        DialogBuilderMessage dlgb = DialogBuilderFactory.getInstance()
                .newDialogBuilderMessage(controller.getContext());
        dlgb.setTitle(title);
        dlgb.setMessage(controller.getContext().getString(R.string.libwdy1_CrashHandler_exception_occured));

        if (tryAgain != null)
        {
            dlgb.addButton(TextRes.from(R.string.retry), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    dialog.dismiss();
                    tryAgain.run();
                }

            });
        }

        // The report button appears only with a cause. It submits the cause to the crash UI
        // service and leaves this dialog open, so the user can still retry or close.
        if(cause != null)
        {
            dlgb.addButton(TextRes.from(R.string.report_error), new OnClickListener()
            {
                @Override
                public void onClick(final Dialog dialog)
                {
                    Services.runOnce(controller, ServiceAndroidCrashUI.class, (ui) -> ui.submit(Thread.currentThread(), cause));

                }

            });
        }

        dlgb.addButton(TextRes.from(R.string.button_close), new OnClickListener()
        {
            @Override
            public void onClick(final Dialog dialog)
            {
                dialog.dismiss();
                if (close != null)
                {
                    close.run();
                }
            }
        });
        dlgb.setCancelable(false);
        return dlgb.create();
    }


    /**
     * Maps selected XTCI error codes to localized strings; any other code, including ones handled
     * in showExceptionDialog such as 1005 or -10012, returns an empty string.
     */
    public static String getLocalizedMessage(Context context, XTCIException e)
    {
        switch (e.getErrorcode())
        {

            case -10004:
                return context.getString(R.string.libcewe_error_networkunreachable);

            case -10002:
                return context.getString(R.string.libcewe_error_unkownhost);

            case -10000:
                return context.getString(R.string.libcewe_error_termsnotloadable);

            case 2:
                return context.getString(R.string.libcewe_error_xtci_2);

            case 5:
                return context.getString(R.string.libcewe_error_xtci_5);

            case 14:
                return context.getString(R.string.libcewe_error_xtci_14);

            case 68:
                return context.getString(R.string.libcewe_error_xtci_68);

            case 70:
                return context.getString(R.string.libcewe_error_xtci_70);

            case 72:
                return context.getString(R.string.libcewe_error_xtci_72);

            case 74:
                return context.getString(R.string.libcewe_error_xtci_74);

            case 75:
                return context.getString(R.string.libcewe_error_xtci_75);

            case 76:
                return context.getString(R.string.libcewe_error_xtci_76);

            case 80:
                return context.getString(R.string.libcewe1_error_xtci_80);

            case 81:
                return context.getString(R.string.libcewe1_error_xtci_81);

            case 95:
                return context.getString(R.string.libcewe_error_xtci_95);

            case 1000:
                return context.getString(R.string.libcewe_error_xtci_1000);

            case 1002:
                return context.getString(R.string.libcewe_error_xtci_1002);

        }

        return "";
    }


}
