package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.Objects;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;

/**
 * With this class you can load/save/expire your data. If no valid cached value is available, a fresh value is
 * fetched from the provider and saved. If fetching fails but a stale value is cached, the stale value is returned.
 * An optional authentication string must match the stored one for a cached value to be used.
 */
public final class TimedCache
{
    /**
     * One lock object per token path, held for the whole load, fetch and save cycle. A second
     * caller for the same path waits, then loads whatever the first one saved.
     */
    private static ConcurrentMap<String, Object> updateLocks = new ConcurrentHashMap<>();
    /**
     * A separate per-path lock that guards only the storage read or write, not the provider call.
     */
    private static ConcurrentMap<String, Object> cacheLocks = new ConcurrentHashMap<>();
    public static final String TRANSIENT = "transient:";
    public static final String PERSISTENT = "persistent:";
    public static final long MILLISECOND = 1;
    public static final long SECOND = 1000;
    public static final long MINUTE = 60000;
    public static final long HOUR = 3600000;
    public static final long DAY = 86400000;
    public static final long WEEK = 604800000;
    /**
     * Thirty days here and 365 days for YEAR. The l suffix is needed because 30 * 86400000 =
     * 2592000000 exceeds the int maximum of 2147483647.
     */
    public static final long MONTH = 2592000000l;
    public static final long YEAR = 31536000000l;

    private static class WrappedValue<T> implements Serializable
    {
        /**
         * Absolute wall-clock time in ms. A token with expiresInMillis 5000 saved at time 1000
         * gives 6000.
         */
        long expiryTime = -1; // -1 is infinite expiry time
        T value;
        String authentication;

        WrappedValue()
        {

        }

        WrappedValue( T value, Token token )
        {
            this.value = value;
            this.authentication = token.authentication;
            // A negative lifetime keeps -1 and never expires. Zero gives expiryTime = now, which
            // isExpired already reports as expired.
            if( token.expiresInMillis >= 0 )
            {
                this.expiryTime = System.currentTimeMillis() + token.expiresInMillis;
            }
        }

        boolean isAuthenticated( Token token )
        {
            // The stored authentication must equal the token's. A mismatch makes loadWrapped
            // report no cached value.
            return Objects.equals( authentication, token.authentication );

        }

        boolean isExpired()
        {
            if( expiryTime >= 0 )
            {
                // Uses >=, so a value counts as expired at exactly expiryTime.
                return System.currentTimeMillis() >= expiryTime;

            }
            return false;
        }
    }

    /**
     * A Token wraps all immutable data for loading and saving data
     */
    public static class Token
    {
        /**
         * The path component starting with "transient:" or "persistent:" as the <b>first</b> element.
         */
        public String path;

        /**
         * An optional authentication parameter which must be matched against the stored auth to provide
         * the saved value.
         */
        public String authentication = null;

        /**
         * -1 defines infinite value lifetime
         */
        public long expiresInMillis = -1;

        /**
         * If true, any cached value is ignored and the value is always fetched.
         */
        public boolean forceFetch;

        public Token( String path )
        {
            this( path, null, -1 );
        }

        public Token( String path, String authentication, long expiresInMillis )
        {
            this( path, authentication, expiresInMillis, false );
        }

        public Token( String path, String authentication, long expiresInMillis, boolean forceFetch )
        {
            super();
            this.path = path;
            this.authentication = authentication;
            this.expiresInMillis = expiresInMillis;
            this.forceFetch = forceFetch;
        }

        boolean isTransient()
        {
            // Only the "transient:" prefix selects transient storage. Any other path, prefixed or
            // not, goes to persistent storage.
            if( path.startsWith( TRANSIENT ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Returns the un-escaped/un-write-protected partition name for use in the underlying storage layer.
         * Does not contain the protocol for transient or persistent space and will use the class name of
         * TimedCache if the path has no partition.
         */
        String getPartitionName()
        {
            // For "persistent:images/thumb" group 2 is "images". The greedy group keeps inner
            // slashes, so "a/b/c" gives "a/b". A path without a slash falls back to the class
            // name.
            Matcher m = Pattern.compile( "(.*?:)?(.*)/" ).matcher( path );
            if( m.find() )
            {
                return m.group( 2 );
            }
            else
            {
                return TimedCache.class.getName();
            }
        }

        /**
         * Returns the un-escaped/un-write-protected key name for the persistent or transient storage
         */
        String getKeyName()
        {
            // For "persistent:images/thumb" group 3 is "thumb". Without a slash it is everything
            // after the prefix.
            Matcher m = Pattern.compile( "(.*?:)?(.*/)?(.*)" ).matcher( path );
            if( m.find() )
            {
                return m.group( 3 );
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Returns the same object for the same path, so synchronized blocks on it exclude each other.
     */
    private static Object getLock( ConcurrentMap<String, Object> map, Token token )
    {
        if( !map.containsKey( token.path ) )
        {
            map.putIfAbsent( token.path, new Object() );
        }
        return map.get( token.path );
    }

    /**
     * Blocks the caller until the forked worker returns a fresh, cached or stale value, or null
     * when none exists. Throws ExecutionException with the provider's cause only when fetching
     * fails and no stale value exists.
     */
    @NotInMain
    public static <T> T loadOrFetch( final UIController uiCtl, final Token token, final Callable<T> provider ) throws InterruptedException, ExecutionException
    {
        // load or fetch in a separate thread, synchronized on the key

        final SettableFuture<T> future = SettableFuture.create();

        final Thread futureThread = Forked.fork( new Runnable()
        {
            @Override
            public void run()
            {
                synchronized( getLock( updateLocks, token ) )
                {

                    try
                    {
                        WrappedValue<T> loaded = loadWrapped( uiCtl, token);

                        WrappedValue<T> fetched = null;
                        if( loaded == null || loaded.isExpired() )
                        {
                            // no usable cached value, so fetch a fresh one
                            fetched = fetchWrapped( token, provider, loaded!=null );
                        }

                        // if we got a value, save and return it
                        if( fetched != null )
                        {
                            // The caller gets the value before the storage write finishes.
                            future.set( fetched.value );
                            saveWrapped( uiCtl, token, fetched );
                        }
                        else if( loaded != null )
                        {
                            // otherwise, the fetcher failed, but we have a stale result
                            // so return at least that
                            future.set( loaded.value );
                        }
                        else
                        {
                            // nothing cached and nothing fetched
                            future.set( null );
                        }

                    }
                    catch( ExecutionException e )
                    {
                        // Hands over the provider's own exception, not the ExecutionException
                        // built in fetchWrapped.
                        future.setException( e.getCause() );
                    }
                    catch( InterruptedException e )
                    {
                        // The future stays unset. This happens when the waiting caller was
                        // interrupted and has already stopped waiting.
                        return;
                    }
                }

            }
        } );


        try
        {
            return future.get();
        }
        catch( InterruptedException e )
        {
            // Passes the caller's interruption on to the worker so a running provider can stop.
            futureThread.interrupt();
        }

        throw new InterruptedException();
    }

    /**
     * Turns a provider Err into FetchError so the failure is neither saved nor returned as a
     * value, then back into Result.err. If a stale value exists, it is returned as ok instead.
     */
    @NotInMain
    public static <T, E> Result<T, E> loadOrFetchResult( UIController uiCtl, Token token, final Callable<Result<T, E>> provider ) throws InterruptedException, ExecutionException
    {
        try
        {
            return Result.ok( loadOrFetch( uiCtl, token, new Callable<T>()
            {
                @Override
                public T call() throws Exception
                {
                    return provider.call().matchOrThrow( ok -> ok, err ->
                    {
                        throw new FetchError( err );
                    } );
                }
            } ) );
        }
        catch( ExecutionException e )
        {
            if( e.getCause() instanceof FetchError )
            {
                // The err came from this call's provider, so it has type E.
                return Result.err( (E) ((FetchError) e.getCause()).err );
            }
            throw e;
        }
    }

    @NotInMain
    private static <T> WrappedValue<T> fetchWrapped( final Token token, final Callable<T> provider, boolean hasStale ) throws InterruptedException, ExecutionException
    {
        try
        {
            return new WrappedValue<>(provider.call(), token );
        }
        catch( Exception e )
        {
            // Interruption ends the call even when a stale value exists.
            if( Interrupt.isInterrupt( e ) )
            {
                throw new InterruptedException();
            }

            // only throw that exception, if we have no stale information at hand
            LoggerFactory.getLogger( TimedCache.class ).error( "failed to fetch value " + token.path + " from provider " + e.getMessage() );

            if( !hasStale )
            {
                throw new ExecutionException(e);
            }


            return null;
        }
    }

    @NotInMain
    private static <T> WrappedValue<T> loadWrapped( UIController uiCtl, Token token ) throws InterruptedException
    {
        // This also means a failed forced fetch has no stale fallback and throws.
        if( token.forceFetch )
        {
            // if we have forceFetch, ignore all cache considerations
            return null;
        }
        try
        {
            synchronized( getLock( cacheLocks, token ) )
            {
                // A stored object that is not a WrappedValue fails this cast and is handled by the
                // ClassCastException catch below.
                WrappedValue<T> loaded = (WrappedValue<T>) uiCtl.loadData( token.getKeyName(), token.getPartitionName(), token.isTransient() ).get();
                if( loaded != null && loaded.isAuthenticated( token ) )
                {
                    return loaded;
                }
            }
        }
        catch( ExecutionException e )
        {
            LoggerFactory.getLogger( TimedCache.class ).error( "failed to load value " + token.path + " from storage" + e.getMessage() );
        }
        catch( ClassCastException e )
        {
            LoggerFactory.getLogger( TimedCache.class ).error( "failed to load value " + token.path + " from storage" + e.getMessage() );
        }
        return null;
    }

    @NotInMain
    private static void saveWrapped( UIController uiCtl, final Token token, Object wrappedVal ) throws InterruptedException
    {
        // A zero lifetime is never stored. A negative (infinite) lifetime is.
        if( token.expiresInMillis == 0 )
        {
            return;
        }

        try
        {
            synchronized( getLock( cacheLocks, token ) )
            {

                // Waits for the write to finish while holding the path's storage lock.
                uiCtl.saveData( token.getKeyName(), token.getPartitionName(), wrappedVal, token.isTransient() ).get();
            }
        }
        catch( ExecutionException e )
        {
            LoggerFactory.getLogger( TimedCache.class ).error( "failed to save value " + token.path + " into storage " );
        }
    }

}
