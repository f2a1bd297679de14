/*
 * A vertical Android panel that uploads each print of a print-collection project to the device
 * described by a DNSSD_Info. It shows upload progress, a thumbnail of the last uploaded image and
 * a cancel button. doTransfer runs a background task that builds a DoxClient, resolves each print
 * to a local file, adds one order per print and commits them; the client's listener feeds progress
 * and images back. A callback on the returned future updates the progress bar, releases the client
 * and notifies the ListenerUpload. mDoxClient and mFuture are shared between the worker thread and
 * the UI thread so cancel can stop a running transfer.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.dfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureProgressCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.log.Log;
import de.brilaro.dfm.HelperUIDFM;

import java.io.File;
import java.util.concurrent.Executors;

import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

class ViewSendToDFM extends LinearLayout {

    /**
     * Target device, used both when creating the client and when initializing it.
     */
    private DNSSD_Info                                                                    mDFM;
    /**
     * Supplies the prints through its model and the data-source pool that resolves their
     * resources.
     */
    private CWProject<PrintCollection>                                                    mDocument;
    private UIController                                                                  mController;
    private Context                                                                       mContext;
    /**
     * Optional; every callback checks it for null before notifying.
     */
    private ListenerUpload                                                                mListener;
    /**
     * Worker pool with UtilsSystem.PROCESSORS threads; onDetachedFromWindow shuts it down and
     * replaces it, so doTransfer can still submit after the view is reattached.
     */
    private ListeningExecutorService                                                      mExec         = MoreExecutors
            .listeningDecorator(Executors.newFixedThreadPool(UtilsSystem.PROCESSORS,
                                                             new NamedThreadFactory("instantupload", Thread.NORM_PRIORITY)));
    /**
     * Set by doTransfer; cancel uses it to stop the task without interrupting the worker thread.
     */
    private ListenableFuture<Boolean>                                                     mFuture;
    /**
     * Written on the worker thread once the task connects and cleared by freeClient; while null,
     * cancel can only cancel the future.
     */
    private DoxClient                                                                     mDoxClient;
    /**
     * Held so freeClient can drop it together with the client.
     */
    private DoxClient.Listener                                                            mDoxListener;
    private Button                                                                        mBtnCancel;
    private ProgressBar                                                                   mProgressBar;
    private ImageSwitcher                                                                 mImage;
    private IBitmap                                                                       mCurrentImage;
    private int                                                                           mTotalPrints;


    /**
     * Only builds the UI; no upload starts until doTransfer is called.
     */
    public ViewSendToDFM(UIController ctr, DNSSD_Info dfm, CWProject<PrintCollection> doc) {

        super(ctr.getContext());
        mController = ctr;
        mContext = getContext();
        mDFM = dfm;
        mDocument = doc;
        initUI();
    }

    /**
     * Stacks caption, progress bar, cancel button and image switcher vertically in that order.
     */
    private void initUI() {

        setOrientation(LinearLayout.VERTICAL);

        TextView textview = new TextView(mContext);
        textview.setText(R.string.dfm_send_photos);
        textview.setTextColor(0xFF000000);
        addView(textview);

        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
        mProgressBar.setIndeterminate(false);
        // Max 100 matches the percentage that onProgressUpdated derives from the client's 0..1
        // progress.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setPadding(0, 0, 0, UIProperties.dipToPix(10));

        mBtnCancel = new Button(mContext);
        mBtnCancel.setText(R.string.cancel);
        addView(mBtnCancel);

        mImage = new ImageSwitcher(mContext);
        mImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                                                            Gravity.FILL));
        // The switcher asks this factory for the views it alternates between; showNext then swaps
        // them.
        mImage.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {

                ImageView img = new ImageView(mContext);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return img;
            }
        });
        Animation mAnimationIn = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        Animation mAnimationOut = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
        mImage.setInAnimation(mAnimationIn);
        mImage.setOutAnimation(mAnimationOut);

        addView(mImage);

        mBtnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                cancel();

            }
        });
    }

    /**
     * Aborts the client first so a blocking transfer stops, then cancels the future with
     * mayInterruptIfRunning false. Returns true in every case.
     */
    public boolean cancel() {

        if (mDoxClient != null) {
            mDoxClient.abort();
        }
        if (mFuture != null) {
            mFuture.cancel(false);
        }

        return true;
    }

    /**
     * Removes the listener before clearing orders so the client stops calling back into this view.
     * A second call does nothing because mDoxClient is already null, which matters since onAbort
     * and the future callbacks can both call it.
     */
    protected void freeClient() {

        if (mDoxClient != null) {
            mDoxClient.setListener(null);
            mDoxListener = null;
            mDoxClient.clearOrders();
            mDoxClient = null;
        }
    }

    /**
     * Submits the upload task and attaches the UI-side callback; call it once per transfer, after
     * setListener if notifications are wanted.
     */
    public void doTransfer() {

        mFuture = mExec.submit(new ProgressCallable<Float, Boolean>() {

            @Override
            public Boolean call() throws Exception {

                // connect
                final DoxClient client = HelperUIDFM.createDoxClient(mContext, mDFM);
                // Stored before initialize so a cancel during connection can already abort the
                // client.
                mDoxClient = client;
                mDoxListener = new DoxClient.Listener() {

                    @Override
                    public void progressCallback(float praogress) {

                        // Forwards the raw float to the future's progress channel; it is converted
                        // to a percentage on the UI side.
                        publishProgress(praogress);
                    }

                    @Override
                    public void lastUploadCallback(Bitmap image) {

                        final Bitmap uploadBitmap =
                                Bitmap.createScaledBitmap(image, 256, image.getHeight() * 256 / image.getWidth(), true);
                        // createScaledBitmap can return the same instance when no scaling is
                        // needed, so the original is recycled only when a new copy was made.
                        if (uploadBitmap != image) {
                            image.recycle();
                        }
                        // This callback runs off the UI thread, so the view change is posted to
                        // mImage.
                        mImage.post(new Runnable() {

                            @Override
                            public void run() {

                                ImageView img = (ImageView) mImage.getNextView();
                                BitmapDrawable bitmap = new BitmapDrawable(uploadBitmap);
                                bitmap.setGravity(Gravity.FILL);
                                img.setImageDrawable(bitmap);
                                mImage.showNext();
                            }
                        });
                    }

                    @Override
                    public void onAbort() {

                        // Called when the client reports an abort, releasing it even before the
                        // future callbacks run.
                        freeClient();
                    }
                };
                client.setListener(mDoxListener);
                client.initialize(mDFM);

                // Merges the project's data-source pool and gives it the VFS cache for local file
                // resolution.
                DataSourcePool datapool = DataSourcePool.merge(mDocument.getDSPool());
                datapool.setCache(VFS.getCache());

                for (Print p : mDocument.getModel().get().prints()) {

                    p.resource().get().toString();
                    File file = DS.provideLocalFile(datapool, p.resource().get());
                    // A failed resolution throws, so the task ends in onFailed before any order is
                    // committed.
                    if (file == null) {
                        throw new RuntimeException("VFS resolution failed!");
                    }

                    DoxClient.Product prod = client.getProduct(p.articleId().get());
                    if (prod == null) {
                        android.util.Log.d("ViewInstantUpload", "no matching product " + p.articleId().get());
                        // This exact message text is compared in onFailed to choose the
                        // unsupported-product dialog.
                        throw new DoxException("Product is not supported by the server.");
                    }

                    DoxClient.Order order = client.addOrder(file.getAbsolutePath(), prod);
                    order.setQuantity(p.quantity().get());
                    order.setUseAutoCorrection(true);
                    // An invalid order ends the task with false before commitOrders runs;
                    // onPostExecute ignores the result, so this looks like a normal finish.
                    if (!order.isValid()) {
                        return false;
                    }
                }
                // Commits all orders in one call, reached only when every print produced a valid
                // order.
                client.commitOrders();

                return true;
            }
        });
        mFuture.addCallback(new PostFutureProgressCallback<Float, Boolean>() {

            @Override
            protected void onProgressUpdated(Float progress) {

                mProgressBar.setMax(100);
                // Converts the fraction to percent, e.g. 0.375 becomes (int) 37.5 = 37.
                mProgressBar.setProgress((int) (progress * 100));
                mProgressBar.postInvalidate();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Releases the client whether the result was true or false, then reports
                // completion.
                freeClient();
                if (mListener != null) {
                    mListener.onFinished();
                }
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onCancelled(Boolean result) {

                // Reached after cancel; the client may already have been freed by onAbort.
                freeClient();
                if (mListener != null) {
                    mListener.onCanceled();
                }
            }

            @Override
            protected void onFailed(Throwable t) {

                freeClient();
                Runnable showerror = null;
                if (t.getCause() instanceof HTTPError) {
                    showerror = new Runnable() {

                        @Override
                        public void run() {

                            Dlg.showMessage(mContext, R.string.dfm_communication_error);
                        }
                    };
                } else if (t.getCause() instanceof DoxException) {
                    final DoxException ex = (DoxException) t.getCause();
                    ex.printStackTrace();
                    // Matches the message thrown for an unknown article id in the task.
                    if (ex.getMessage().equals("Product is not supported by the server.")) {
                        showerror = new Runnable() {

                            @Override
                            public void run() {

                                Dlg.showMessage(mContext, R.string.dfm_product_unsupported);
                            }
                        };
                    } else {
                        ex.printStackTrace();
                        final String message = ex.getMessage();
                        // Any other DoxException is logged with its message and additional
                        // information before the generic communication error dialog is shown.
                        final String addinf = ex.getAdditionalInformation();
                        Log.e(ViewSendToDFM.class, "Dox-Error: " + message + " / " + addinf);
                        showerror = new Runnable() {

                            @Override
                            public void run() {

                                Dlg.showMessage(mContext, R.string.dfm_communication_error);
                            }
                        };

                    }
                } else if (t.getCause() instanceof OutOfMemoryError) {
                    // Out of memory is reported with the error's own message appended to the
                    // localized text.
                    final VirtualMachineError err = (VirtualMachineError) t.getCause();
                    err.printStackTrace();
                    showerror = new Runnable() {

                        @Override
                        public void run() {

                            Dlg.showMessage(mContext,
                                            getContext().getString(R.string.dfm_out_of_memory) + " : " + err.getMessage());
                        }
                    };
                } else if (t.getCause() instanceof Exception) {
                    final Exception e = (Exception) t.getCause();
                    e.printStackTrace();
                    showerror = new Runnable() {

                        @Override
                        public void run() {

                            Dlg.showMessage(mContext, R.string.dfm_communication_error);
                        }
                    };
                }

                if (showerror != null) {
                    // The dialog is posted to the main looper so it is shown on the UI thread.
                    new Handler(Looper.getMainLooper()).post(showerror);
                }

                // Notified after the dialog is queued, with the original throwable rather than its
                // cause.
                if (mListener != null) {
                    mListener.onFailed(t);
                }
            }
        });
    }

    public void setListener(ListenerUpload listener) {

        mListener = listener;
    }

    /**
     * shutdown lets a running task finish but accepts no new work; the fresh pool lets a later
     * doTransfer work after reattachment.
     */
    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        mExec.shutdown();
        mExec = MoreExecutors
                .listeningDecorator(Executors.newFixedThreadPool(UtilsSystem.PROCESSORS,
                                                                 new NamedThreadFactory("instantupload", Thread.NORM_PRIORITY)));
    }

    /**
     * Receives the outcome of a transfer from the future's callbacks: failure with the throwable,
     * cancellation, or finish.
     */
    public interface ListenerUpload {

        void onFailed(Throwable t);

        void onCanceled();

        void onFinished();
    }
}
