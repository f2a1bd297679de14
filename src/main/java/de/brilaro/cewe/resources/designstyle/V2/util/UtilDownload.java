package de.brilaro.cewe.resources.designstyle.V2.util;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads every resource a style depends on in parallel and reports the first failure after all
 * jobs have finished or been stopped.
 */
public class UtilDownload {

    /**
     * Enables verbose logging
     */
    protected static boolean sVerbose = true;


    /**
     * Lets the download lambdas throw the checked exceptions that the forked jobs pass on.
     */
    interface DLCJob {
        void run() throws DLCManager.DLCManagerException, InterruptedException;
    }

    /**
     * Wraps a download job into a forked job, which records the first failure.
     *
     * @param pException the pointer, which has to be set before a final future for the style download is resolved.
     * @param isCritical critical exceptions throw an interrupted exception, to stop the fork
     * @param pExecute   the job to execute
     * @return the forked job
     */
    private static Forked.Job dlcFuture( final AtomicReference<DLCManager.DLCManagerException> pException, final boolean isCritical, final DLCJob pExecute ) {
        return () -> {
            try {
                // Only DLCManagerException is recorded here. An InterruptedException from the job
                // passes through unrecorded.
                pExecute.run();
            }
            catch( DLCManager.DLCManagerException e ) {
                // set the pointer, which later determines if the style download failed
                pException.compareAndSet( null, e );

                // only interrupt the fork for critical resources
                if( isCritical ) {
                    // Non-critical failures are recorded but do not stop the others. They still
                    // make downloadStyleDependencies throw at the end.
                    throw new InterruptedException();
                }
            }
        };
    }



    public interface ErrorCallback {

        /**
         * pType is "layoutCollection", "clipart", "passepartout", "font" or "background". It is
         * called from worker threads, so calls may overlap.
         */
        void onError( String pType, String id, Throwable pErr );
    }

    /**
     * Downloads all required dependencies from the given style. This method will return iff all operations have succeeded. An
     * {@link InterruptedException} or a {@link DLCManager.DLCManagerException} will indicate that something has gone wrong.
     * Failures of critical resources interrupt the remaining downloads, which run on the given amount of threads.
     *
     * @param pDLCManager the dlc manager, used for all actions
     * @param pStyle      the style
     * @param pThreads    the amount of threads, to be used for downloads
     * @param callback    notified about each failed download, may be null
     */
    public static void downloadStyleDependencies( final DLCManager pDLCManager, final DesignStyleV2 pStyle, final int pThreads, final ErrorCallback callback ) throws InterruptedException, DLCManager.DLCManagerException {
        // collect the download jobs
        final List<Forked.Job> lst = new ArrayList<Forked.Job>( 16 );
        // Shared by all jobs. compareAndSet in dlcFuture keeps only the first failure from any
        // thread.
        final AtomicReference<DLCManager.DLCManagerException> dlcEx = new AtomicReference<>();

        // LAYOUTCOLLECTIONS
        String[] fut;
        fut = pStyle.gatherRequiredLayoutCollections( null );
        for( final String name : fut ) {
            lst.add( dlcFuture( dlcEx, true, () -> {
                try {
                    pDLCManager.getLayoutCollection( name );
                    if( sVerbose ) {
                        Log.d( UtilDownload.class, "Loaded layoutCollection " + name );
                    }
                }
                catch( Exception e ) {
                    if( sVerbose ) {
                        Log.e( UtilDownload.class, "Failed layoutCollection " + name );
                    }
                    if( callback != null ) {
                        callback.onError( "layoutCollection", name, e );
                    }
                    throw e;
                }
            } ) );
        }

        // CLIPARTS
        fut = pStyle.gatherRequiredCliparts();
        for( final String name : fut ) {
            lst.add( dlcFuture( dlcEx, true, () -> {
                try {
                    // Blocks until the download completes, so each job holds its thread for the
                    // whole download.
                    pDLCManager.getClipart( name ).await().get();
                    if( sVerbose ) {
                        Log.d( UtilDownload.class, "Loaded clipart " + name );
                    }
                }
                catch( Throwable e ) {
                    if( sVerbose ) {
                        Log.e( UtilDownload.class, "Failed clipart " + name, e );
                    }
                    if( callback != null ) {
                        callback.onError( "clipart", name, e );
                    }
                    throw new DLCManager.DLCManagerException( e );
                }
            } ) );
        }

        //PASSEPARTOUTS
        fut = pStyle.gatherRequiredPassepartouts();
        for( final String name : fut ) {
            lst.add( dlcFuture( dlcEx, true, () -> {
                try {
                    pDLCManager.getClipart( name ).await().get();
                    if( sVerbose ) {
                        Log.d( UtilDownload.class, "Loaded passepartout " + name );
                    }
                }
                catch( Throwable e ) {
                    if( sVerbose ) {
                        Log.e( UtilDownload.class, "Failed passepartout " + name, e );
                    }
                    if( callback != null ) {
                        callback.onError( "passepartout", name, e );
                    }
                    throw new DLCManager.DLCManagerException( e );
                }
            } ) );
        }

        // FONTS
        fut = pStyle.gatherRequiredFonts();
        for( final String name : fut ) {
            // Fonts are non-critical: a failure is reported and recorded but lets the remaining
            // downloads continue.
            lst.add( dlcFuture( dlcEx, false, () -> {
                try {
                    pDLCManager.ensureFont( name ).await().get();
                    if( sVerbose ) {
                        Log.d( UtilDownload.class, "Loaded font " + name );
                    }
                }
                catch( Throwable e ) {
                    if( sVerbose ) {
                        Log.e( UtilDownload.class, "Failed font " + name, e );
                    }
                    if( callback != null ) {
                        callback.onError( "font", name, e );
                    }
                    throw new DLCManager.DLCManagerException( e );
                }
            } ) );
        }

        // BACKGROUNDS
        fut = pStyle.gatherRequiredBackgrounds();
        for( final String name : fut ) {
            lst.add( dlcFuture( dlcEx, true, () -> {
                try {
                    pDLCManager.getBackground( name ).await().get();
                    if( sVerbose ) {
                        Log.d( UtilDownload.class, "Loaded background " + name );
                    }
                }
                catch( Throwable e ) {
                    if( sVerbose ) {
                        Log.e( UtilDownload.class, "Failed background " + name, e );
                    }
                    if( callback != null ) {
                        callback.onError( "background", name, e );
                    }
                    throw new DLCManager.DLCManagerException( e );
                }
            } ) );
        }

        // Runs all jobs on pThreads threads. A critical failure raises InterruptedException to
        // stop the remaining work.
        Forked.forked( lst, pThreads );

        // finally rethrow exception iff anything went wrong
        if( null != dlcEx.get() ) {
            // Rethrows the first recorded failure, even one from a non-critical font download.
            throw dlcEx.get();
        }
    }

    /**
     * Same as above, with no error callback.
     */
    public static void downloadStyleDependencies( final DLCManager pDLCManager, final DesignStyleV2 pStyle, final int pThreads ) throws InterruptedException, DLCManager.DLCManagerException {
        downloadStyleDependencies( pDLCManager, pStyle, pThreads, null );
    }

}
