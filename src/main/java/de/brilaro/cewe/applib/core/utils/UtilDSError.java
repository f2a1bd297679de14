/*
 * Classifies datasource errors and reacts to them. One method tells whether an error trace stands
 * for an interruption, an ignored async error, a cancellation or a rejected execution. Another
 * shades a bitmap when a trace holds a permission-denied or not-found datasource error. The third
 * reruns a call for as long as the user picks retry in an error dialog shown on the main thread.
 * The methods share no state, and each can be called on its own.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;

import de.brilaro.android.core.concurrent.ConditionalBoolean;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;

import std.Err;
import std.Lang;
import std.Optional;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;

public class UtilDSError
{


    public static boolean isInterrupt( Err err )
    {
        // Each Lang.is case maps one kind of error found in the trace to true, and anything
        // unmatched yields false, so Ignored async errors count as interruptions here too.
        return Lang.matchTrace( err, Lang.unmatched( e -> false ), Lang.is( AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, e -> true ), Lang.is( AsyncErr.class, AsyncErr.AsyncErrType.Ignored, e -> true ), Lang.is( InterruptedException.class, e -> true ),
                Lang.is( CancellationException.class, e -> true ), Lang.is( RejectedExecutionException.class, e -> true ) );
    }

    /**
     * If the given throwable contains a permission-denied or resource-not-found datasource error in its trace,
     * darkens the given bitmap.
     */
    public static boolean darkenBitmapOnError( IBitmap bmp, Throwable throwable )
    {
        Err.ErrException errWrapper = Objects.getInTrace( throwable, Err.ErrException.class );
        // With no wrapped Err anywhere in the trace, there is no datasource error type to inspect,
        // so the bitmap is left untouched.
        if( errWrapper == null )
        {
            return false;
        }

        // Despite the name, ResourceNotFound also sets this flag, so missing resources get
        // darkened as well.
        boolean isPermissionError = Lang.matchTrace( errWrapper.getErrCause(), Lang.unmatched( e -> false ), Lang.is( DSErr.class, DSErr.DSErrType.PermissionDenied, e -> true ), Lang.is( DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> true ) );

        // With a null bitmap, a matching error still returns true through the final return, only
        // without drawing.
        if( isPermissionError && bmp != null )
        {
            // The unlock sits in finally so that a failing canvas call cannot leave the bitmap
            // locked.
            bmp.lockBitmap();
            try
            {
                ICanvas can = bmp.getGraphics().createCanvas( bmp );
                // Alpha 192 of 255 lays black at about 75% opacity over the existing pixels.
                can.drawColor( Color.argb( 192, 0, 0, 0 ) );
                can.destroy();

            }
            finally
            {
                bmp.unlockBitmap();
            }
            return true;
        }
        return isPermissionError;
    }

    /**
     * Returns the first successful result of retryOnError; once the user declines a retry, the
     * last throwable is rethrown, and one that is not an Exception is wrapped in a new Exception.
     */
    public static <T> T handleErrors( final Context context, final Callable<T> retryOnError ) throws Exception
    {

        while( true )
        {
            try
            {
                return retryOnError.call();
            }
            catch( final Throwable e )
            {
                Interrupt.rethrow( e );

                // show the error on the main thread and wait for the user's retry decision
                final ConditionalBoolean doRetry = new ConditionalBoolean();

                main.run( new Runnable()
                {
                    @Override
                    public void run()
                    {

                        Dlg.fixShowError( context, DSErr.auto( e ), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The retry button signals true, which releases the wait on
                                // doRetry below.
                                doRetry.set( true );
                            }
                        }, new DialogBuilderError.RunClose()
                        {
                            @Override
                            public void run( boolean doRetryOnClose )
                            {
                                // Closing signals false only if no choice has been recorded, so a
                                // close that follows the retry choice cannot overwrite it.
                                if( !doRetry.isSignaled() )
                                {
                                    doRetry.set( false );
                                }
                            }
                        }, Optional.none() );
                    }
                } );
                // Blocks the calling thread until one of the dialog callbacks has signaled.
                if( doRetry.get() )
                {
                    continue;
                }
                Log.e( UtilDSError.class, "User denied retry", e );

                // Checked and runtime exceptions are rethrown unchanged; only other throwables
                // such as Errors get wrapped.
                if( e instanceof Exception )
                {
                    throw (Exception) e;
                }
                throw new Exception( e );
            }
        }
    }
}
