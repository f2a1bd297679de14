/*
 * UI state that makes sure every print in a prints project exists as a local file, then moves
 * forward to the printer chooser with a map from each resource id string to its absolute local
 * path. The constructor first checks whether all files are already local, and if so switches
 * forward at once. Otherwise it fetches them on a background executor, asking for confirmation
 * first on a mobile connection. Progress and a preview of the current image appear in
 * ViewDataTransferDownload, whose abort dialog is the exit for back and up actions. Failures show
 * an error dialog offering a retry or going back.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.printer.UIS_PrinterChooser;
import de.brilaro.cewe.applib.print.ui.task.transfer.view.ViewDataTransferDownload;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;

public class UIS_Download<UICtrl extends UIController<?>,Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity>
{
    ViewDataTransferDownload mView;
    /**
     * Fixed pool sized to UtilsSystem.PROCESSORS with named threads. Each provideLocalFiles call
     * submits one task that handles the prints one after another, and release shuts the pool down.
     */
    private ListeningExecutorService mExec =
                                   MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(UtilsSystem.PROCESSORS, new NamedThreadFactory("photo_download", Thread.NORM_PRIORITY)));
    CWProjectAbstractPrints mCwProjectAbstractPrints;
    /**
     * Filled either by downloadIsNeeded or by the download task, then handed to the printer
     * chooser. Keys are resource id strings and values are absolute paths.
     */
    Map<String, String> mLocalFiles;


    public UIS_Download(UICtrl controller, CWProjectAbstractPrints project, String tag, View ... inflate) throws SwitchingException
    {
        super(controller, tag,inflate);
        mCwProjectAbstractPrints = project;

        mView = new ViewDataTransferDownload(controller);
        // The abort dialog's negative button leaves this state backwards.
        mView.getAbortDialog().setNegativeListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBackUpAction();
            }
        });

        addView(mView);
        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        mLocalFiles = new HashMap<>();

        setActionbarTitle(((WDYActivity)controller.getContext()).getString(R.string.dfm_download_photos));

        // When downloadIsNeeded returns false it has already filled mLocalFiles, which
        // goToNextState passes on.
        if(!downloadIsNeeded()){
            goToNextState();
        }else{
            // On a mobile connection the download waits for the user: confirming starts it,
            // cancelling goes back, and the dialog cannot be dismissed any other way.
            if(UtilsAndroid.isConnectedMobile(mContext)){
                String message = getRString(R.string.error_only_mobile);

                Dlg.buildMessage(getContext())
                   .setTitle(R.string.message_title_hint)
                   .setMessage(message)
                   .addButton(R.string.dialog_result_btn, new OnClickListener()
                   {
                       @Override
                       public void onClick(Dialog d) {
                           d.dismiss();
                           provideLocalFiles();
                       }
                   })
                   .addButtonCancel(new OnClickListener()
                   {
                       @Override
                       public void onClick(Dialog d) {
                           d.dismiss();
                           goBackUpAction();
                       }
                   })
                   .setCancelable(false)
                   .create()
                   .show();

            }else {
                provideLocalFiles();
            }
        }
    }

    @Override
    protected void onAppear() {
        super.onAppear();
    }

    /**
     * Checks if all necessary files in mCwProjectAbstractPrints are already downloaded and available
     * in the local file system ({@link DSIdMirroredLocalFileSystem})
     * @return A Boolean indicating if a download is needed or not. If one file is missing, the whole
     * download will run again
     */
    private boolean downloadIsNeeded() {
        boolean needed = false;
        // Builds a merged pool from the project's pools with the VFS cache attached, the same way
        // provideLocalFiles does.
        DataSourcePool pool = DataSourcePool.merge(mCwProjectAbstractPrints.getDSPool());
        pool.setCache(VFS.getCache());

        PrintCollection prints = mCwProjectAbstractPrints.getModel().get();
        for(Print p : prints.prints()){
            Optional<DataSource> resourceDs = pool.getDataSource(p.resource().get());

            if(resourceDs.isPresent()){

                // Asks the source's DSIdMirroredLocalFileSystem abstraction for this resource's
                // local file. An error from the abstraction lookup or from the file lookup gives a
                // non-ok result.
                final Result<File, DSErr> localFile = resourceDs.get().execute(DataSource.IsolationLevel.None,
                        (DataSourceTransaction input) -> input.getAbstraction(DSIdMirroredLocalFileSystem.class)
                                .ifOk(fileSystem -> fileSystem.getLocalFile(p.resource().get())));
               //the Id is found, check if the file really exits
                if(!localFile.isOk()) {
                    //there was an error, we can quit everything
                    needed = true;
                    break;
                }else{
                    mLocalFiles.put(p.resource().get().toString(),localFile.get().getAbsolutePath());
                }
            }else{
                // A print whose resource has no data source marks the download as needed, and the
                // loop goes on to later prints.
                needed = true;
            }

        }
        // Any missing file discards every path found so far, so the full download rebuilds the
        // map. With 3 prints and only the second missing, the first path is dropped and all 3 are
        // provided again.
        if(needed){
            mLocalFiles.clear();
        }
        return needed;
    }

    private void setActionbarTitle(String title){
        Log.w(this.getClass(), "Setting ActionBarCustomViewTitle from UIS_Download! (Title: " + title + ")");
        // The up action opens the abort dialog instead of leaving directly, the same as the back
        // button.
        getActionbarConfigurator()
                .setHierarchyUpAction(title, new StandardActionbarConfigurator.OnMenuItemClicked()
                {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        mView.getAbortDialog().show();
                    }
                })
                .apply();
    }

    private void provideLocalFiles(){
        // Progress is a percentage of prints handled.
        mView.getProgressBar().setMax(100);

        final int printsCount = mCwProjectAbstractPrints.getModel().get().prints().size();
        mExec.submit(new ProgressCallable<Float, Boolean>()
        {
            @Override
            public Boolean call() throws Exception {

                DataSourcePool pool = DataSourcePool.merge(mCwProjectAbstractPrints.getDSPool());
                pool.setCache(VFS.getCache());
                PrintCollection prints = mCwProjectAbstractPrints.getModel().get();
                int count=0;
                for(final Print image : prints.prints()) {
                    String id = image.resource().get().toString();
                    // The preview update is posted to the image view so it runs on the UI thread,
                    // while the file itself is resolved on this worker thread.
                    mView.getViewImage().post(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.getViewImage().setImageAsync(pool, image.resource().get());
                        }
                    });

                    // Progress is set before the current print is resolved. With 4 prints the
                    // values are 0, 25, 50 and 75, and on success the state then switches forward.
                    mView.getProgressBar().setProgress((int)(((float)count/(float)printsCount)*100f));
                    // Resolves the resource to a local file through the pool. A null result ends
                    // the whole task with an exception, which reaches onFailure.
                    File contentIDFile = DS.provideLocalFile(pool, image.resource().get());
                    count++;
                    if (contentIDFile == null) {
                        throw new RuntimeException("VFS resolution failed!");
                    } else {
                        mLocalFiles.put(id,contentIDFile.getAbsolutePath());
                    }
                }
                return true;
            }
        }).addCallback(new FutureCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result) {
                // The paths collected by the loop are handed on as mLocalFiles.
                goToNextState();
            }


            @Override
            public void onFailure(Throwable t) {
                getController().post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Error dialog built from the throwable. Its retry callback runs
                        // provideLocalFiles again from the first print, and its other callback
                        // leaves this state backwards.
                        Dlg.fixShowError(
                                getContext(),
                                DSErr.auto(t),
                                () -> provideLocalFiles(),
                                result -> goBackUpAction(),
                                Optional.some(new DefaultSourceNameProvider()),
                                Optional.some(new CWInternetErrorCallback((UIController) mController)));
                    }
                });
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The state holds only mView, so layout and measurement pass straight through to it.
        mView.layout(left,top,right,bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mView.measure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void release() {
        // Shuts down the download pool before the base release.
        mExec.shutdown();
        super.release();
    }


    @Override
    public boolean dispatchBackButtonClick() {
        // Back never leaves directly; it shows the abort dialog and reports the event as handled.
        mView.getAbortDialog().show();
        return true;
    }

    protected void goToNextState() {
        // The next state is built only when the switch happens, and it receives this same map
        // instance.
        setGoingForward(new AbsUserInterfaceState.OnSwitchState()
        {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                return new UIS_PrinterChooser<>((UIController)mController,
                                                                        mCwProjectAbstractPrints,
                                                                        "new PrinterChooser",
                                                                        mLocalFiles);
            }
        });
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }

}
