/*
 * A UI state that runs one background transfer when it is built and then leaves the screen. The
 * transfer creates a DoxClient for mDFM, adds one order per print of the project, and commits the
 * orders. The worker thread reports progress and the last uploaded image to mView. The future's
 * callback always calls freeClient first, then goes forward to UIS_Transfer_Successful or back
 * through onCanceled or onFailed. mDoxClient is shared: the worker sets it, and cancel and
 * freeClient read or clear it from other threads. The abort dialog, the up action and the back
 * button are the only ways to stop the transfer early.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.network.NetworkPrioritizer;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.applib.print.ui.task.transfer.view.ViewDataTransferUpload;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureProgressCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.log.Log;
import de.brilaro.dfm.HelperUIDFM;

import java.util.Map;
import java.util.concurrent.Executors;

public class UIS_Upload<UICtrl extends UIController<?>, Activity extends WDYActivity>
    extends AbsUIS<UICtrl, Activity>
{

    // GUI
    ViewDataTransferUpload mView;

    // Data

    private NetworkPrioritizer.NetworkPreference mNWPreference;

    private DNSSD_Info mDFM;
    /**
     * Fixed pool sized to UtilsSystem.PROCESSORS with threads named through NamedThreadFactory;
     * release calls shutdown, which refuses new tasks but lets a running transfer continue.
     */
    private ListeningExecutorService mExec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
            UtilsSystem.PROCESSORS, new NamedThreadFactory("instantupload", 5)));
    private DoxClient.Listener mDoxListener;
    /**
     * Null until the worker's call creates it and null again after freeClient, so every use checks
     * for null first.
     */
    private DoxClient mDoxClient;
    /**
     * Completes with true only when every order was valid and the orders were committed; the abort
     * dialog cancels it with interruption.
     */
    private ListenableFuture<Boolean> mTransfer;
    CWProjectAbstractPrints mCwProjectAbstractPrints;

    /**
     * Maps each print's resource string to a local file path; one missing entry fails the whole
     * transfer.
     */
    Map<String, String> mLocalFiles;

    public UIS_Upload(UICtrl controller, final CWProjectAbstractPrints cwProjectAbstractPrints, DNSSD_Info dfm,
            String backTitle,
            Map<String, String> localFiles,
            final NetworkPrioritizer.NetworkPreference nwPreference,
            View... currentViews)
            throws SwitchingException
    {
        super(controller, backTitle, currentViews);


        mNWPreference = nwPreference;

        this.mCwProjectAbstractPrints = cwProjectAbstractPrints;

        mView = new ViewDataTransferUpload(controller);
        // The abort dialog's negative button stops the client and cancels the transfer, whose
        // cancellation callback leaves the screen through onCanceled (restoring wifi first).
        mView.getAbortDialog().setNegativeListener((dialog, which) ->
        {
            cancel();
            mTransfer.cancel(true);
        });
        addView(mView);
        mDFM = dfm;
        mLocalFiles = localFiles;

        // Started only after mView exists, because the progress and image callbacks draw into it;
        // mTransfer is assigned here, before the abort dialog can be shown and read it.
        doTransfer();

        setActionbarTitle(((WDYActivity) controller.getContext()).getString(R.string.dfm_transfer_photos));

    }

    private void setActionbarTitle(String title)
    {
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Upload! (Title: " + title + ")");
        // The up action shows the abort dialog instead of leaving directly, so leaving
        // mid-transfer goes through the cancel path.
        getActionbarConfigurator().clear().setHierarchyUpAction(title, new StandardActionbarConfigurator.OnMenuItemClicked()
        {
            @Override
            public void onMenuItemClicked(MenuItem item)
            {
                mView.getAbortDialog().show();
            }
        }).apply();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        mView.layout(left, top, right, bottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release()
    {
        // Shutting the executor down only blocks new submissions; it does not interrupt a transfer
        // that is still running.
        mNWPreference.destroy();
        mExec.shutdown();
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onSwitchState)
    {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        // The back press opens the same abort dialog as the up action.
        mView.getAbortDialog().show();
        return true;
    }

    public boolean cancel()
    {
        // Before the worker has created the client there is nothing to abort, and the call does
        // nothing; abort leads to the listener's onAbort, which frees the client.
        if (mDoxClient != null)
        {
            mDoxClient.abort();
        }
        return true;
    }

    /**
     * Detaches the listener before clearing orders, so no more progress or image callbacks reach
     * the view. A second call finds mDoxClient null and does nothing, which lets onAbort and the
     * future callbacks both call it.
     */
    protected void freeClient()
    {
        if (mDoxClient != null)
        {
            mDoxClient.setListener(null);
            mDoxListener = null;
            mDoxClient.clearOrders();
            mDoxClient = null;
        }
    }

    public void doTransfer()
    {
        mTransfer = mExec.submit(new ProgressCallable<Float, Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {

                // The client is created on the worker thread, so cancel can still see null for a
                // short time after the transfer has started.
                mDoxClient = HelperUIDFM.createDoxClient(mController.getContext(), mDFM);

                // Init dox client
                mDoxListener = new DoxClient.Listener()
                {
                    @Override
                    public void progressCallback(float progress)
                    {
                        publishProgress(progress);
                    }

                    @Override
                    public void lastUploadCallback(final Bitmap image)
                    {
                        // The image arrives on the client's thread, and View.post moves setImage
                        // onto the UI thread.
                        mView.getViewImage().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mView.getViewImage().setImage(image);
                            }
                        });
                    }

                    @Override
                    public void onAbort()
                    {
                        freeClient();
                    }
                };

                // The listener is attached before initialize, so any callback raised during
                // initialization already has a receiver.
                mDoxClient.setListener(mDoxListener);
                mDoxClient.initialize(mDFM);

                PrintCollection printcollection = mCwProjectAbstractPrints.getModel().get();

                // Each print is checked in turn, and the first failure ends the job. A missing
                // local path throws a RuntimeException; an unknown article id throws a
                // DoxException; an invalid order returns false. Orders added before the failure
                // are not committed, and freeClient clears them.
                for (Print i : printcollection.prints())
                {
                    String printID = i.resource().get().toString();
                    String resolved = mLocalFiles.get(printID);

                    if (resolved == null)
                    {
                        throw new RuntimeException("VFS resolution failed!");
                    }

                    DoxClient.Product product = mDoxClient.getProduct(i.articleId().get());
                    if (product == null)
                    {
                        android.util.Log.d("ViewInstantUpload", "no matching product " + i.articleId().get());
                        // onFailed depends on this message: it checks the prefix with startsWith
                        // and reads the article id after the first colon. The prefix has no colon,
                        // so an id that itself contains colons is still kept whole.
                        throw new DoxException("Product is not supported by the server:" + i.articleId().get());
                    }

                    DoxClient.Order order = mDoxClient.addOrder(resolved, product);
                    order.setQuantity(i.quantity().get());

                    // Enable auto-correction
                    order.setUseAutoCorrection(true);

                    // Stop if the order is invalid
                    if (order.isValid() == false)
                    {
                        return false;
                    }
                }
                // Waits one second before committing; cancelling with interruption during this
                // wait ends the call with InterruptedException.
                Thread.sleep(1000);
                mDoxClient.commitOrders();

                return true;
            }
        }).addCallback(new PostFutureProgressCallback<Float, Boolean>()
        {
            @Override
            protected void onCancelled(Boolean result)
            {
                // Reached after the abort dialog cancels the future; onCanceled restores wifi and
                // goes back.
                freeClient();
                onCanceled();
            }

            @Override
            protected void onFailed(final Throwable cause)
            {
                freeClient();
                Runnable failed = null;

                // The checks run on the inner cause, in this order, and the first type that
                // matches picks the message. A cause that matches none, such as a null cause or an
                // Error other than OutOfMemoryError, shows no dialog but still reaches onFailed
                // below.
                if (cause.getCause() instanceof HTTPError)
                {
                    failed = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dlg.showMessage(mController.getContext(), R.string.dfm_communication_error);
                        }
                    };
                }
                else if (cause.getCause() instanceof DoxException)
                {
                    final DoxException ex = (DoxException) (cause.getCause());
                    ex.printStackTrace();
                    if (ex.getMessage().startsWith("Product is not supported by the server"))
                    {
                        failed = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // For the message "Product is not supported by the server:A1",
                                // indexOf finds the colon and substring yields "A1".
                                String pID = ex.getMessage().substring(ex.getMessage().indexOf(":") + 1);
                                Dlg.showMessage(mController.getContext(), getContext().getString(R.string.dfm_product_unsupported_specific, PrintType.fromId(pID, getContext())));
                            }
                        };
                    }
                    else
                    {
                        ex.printStackTrace();
                        Log.e(getClass(), "Dox-Error: " + ex.getMessage() + " / " + ex.getAdditionalInformation());
                        failed = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Dlg.showMessage(mController.getContext(), R.string.dfm_communication_error);
                            }
                        };
                    }
                }
                else if (cause.getCause() instanceof OutOfMemoryError)
                {
                    // OutOfMemoryError is a VirtualMachineError, so this cast always succeeds; its
                    // message is added to the dialog text.
                    final VirtualMachineError ex = (VirtualMachineError) (cause.getCause());
                    ex.printStackTrace();

                    failed = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dlg.showMessage(mController.getContext(), getContext().getString(R.string.dfm_out_of_memory) +
                                    " : " + ex.getMessage());
                        }
                    };
                }
                else if (cause.getCause() instanceof Exception)
                {
                    ((Exception) (cause.getCause())).printStackTrace();

                    failed = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dlg.showMessage(mController.getContext(), R.string.dfm_communication_error);
                        }
                    };
                }

                if (failed != null)
                {
                    // Dialogs are posted to the main looper, so they show on the UI thread
                    // whichever thread runs this callback.
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(failed);
                }

                // Runs for every failure, whether or not a dialog was queued, so wifi is restored
                // and the screen is left in all cases.
                UIS_Upload.this.onFailed(cause);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // A false result from an invalid order leads to onFailed instead of onFinished.
                freeClient();

                // Boolean.TRUE.equals also treats a null result as failure without throwing.
                if (!Boolean.TRUE.equals(result))
                {
                    UIS_Upload.this.onFailed(new IllegalStateException("Order is invalid"));
                    return;
                }
                UIS_Upload.this.onFinished();
            }

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected void onProgressUpdated(Float progress)
            {
                // Progress arrives as a fraction of 100; for example, 0.42 becomes 42 on a bar
                // whose maximum is 100, and the cast truncates 0.429 to 42.
                mView.getProgressBar().setMax(100);
                mView.getProgressBar().setProgress((int) (progress * 100));
                mView.getProgressBar().postInvalidate();
            }
        });
    }

    /**
     * Will be called when the upload has finished.
     */
    public void onFinished()
    {
        // Success goes forward to a new UIS_Transfer_Successful; unlike onCanceled and onFailed,
        // this path does not call restoreWifi.
        mController.setGoingForward(new AbsUserInterfaceState.OnSwitchState()
        {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException
            {

                return new UIS_Transfer_Successful<UICtrl, Activity>(mController, "transfer successful");
            }
        });
    }

    /**
     * Will be called when the upload was cancelled.
     */
    public void onCanceled()
    {
        // reconnect to wifi
        HelperUIDFM.restoreWifi(getContext(), null, null);

        // Wifi is restored before navigating back, so the previous screen starts with the normal
        // connection.
        goBackUpAction();
    }

    /**
     * Will be called when the upload failed with an exception / error.
     */
    public void onFailed(Throwable t)
    {
        // reconnect to wifi
        HelperUIDFM.restoreWifi(getContext(), null, null);
        t.printStackTrace();
        goBackUpAction();
    }

}
