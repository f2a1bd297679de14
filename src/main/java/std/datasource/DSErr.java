package std.datasource;

import io.Files;
import io.IOErr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Wrapper for errors related to data sources.
 * See the {@link DSErrType} for all possible sub errors.
 */
public class DSErr extends Err<DSErr.DSErrType> {

    // optional error information
    private String mDataSourceId;
    /**
     * Optional context, filled in by the setters after construction and null until set.
     */
    private Path mPath;
    private Id mId;

    public DSErr(DSErrType type) {
        super(type);
    }

    public DSErr(DSErrType type, Err<?> cause) {
        super(type, cause);
    }

    public DSErr(DSErrType type, Throwable cause) {
        super(type, cause);
    }

    public DSErr(DSErrType type, String msg, boolean traceOpt) {
        super(type, msg, traceOpt);
    }

    /**
     * traceOpt defaults to true.
     */
    public DSErr(DSErrType type, String msg) {
        this(type, msg, true);
    }

    public DSErr(DSErrType type, String msg, Err<?> cause) {
        super(type, msg, cause);
    }

    public DSErr(DSErrType type, String msg, Throwable cause) {
        super(type, msg, cause);
    }

    /**
     * Sets the error information for the id where the specific error took place.
     *
     * @param id of the node hat failed
     */
    public void setId(@Nullable Id id) {
        // A non-null id also overwrites the data source id with the id's own, so call
        // setDataSourceId afterwards to keep a different one. A null id clears the id but leaves
        // the data source id as it was.
        mId = id;
        if (id != null) {
            mDataSourceId = id.getDataSourceId();
        }
    }

    /**
     * Overwrites any data source id taken from an earlier setId, and null clears it.
     */
    public void setDataSourceId(@Nullable String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    /**
     * Sets the error information for the path where the specific error took place.
     *
     * @param path of the node hat failed
     */
    public void setPath(@Nullable Path path) {
        mPath = path;
    }

    public Optional<Id> getId() {
        return Optional.some(mId);
    }

    public Optional<String> getDataSourceId() {
        return Optional.some(mDataSourceId);
    }

    public Optional<Path> getPath() {
        return Optional.some(mPath);
    }

    /**
     * Sets the error information for the id where the specific error took place.
     *
     * @param failedId of the node hat failed
     * @deprecated use {@link #setId(Id)} instead
     */
    @Deprecated
    public DSErr setFailedId(Id failedId) {
        // Unlike setId, this does not copy the data source id out of the id.
        mId = failedId;
        return this;
    }

    /**
     * Sets the error information for the data source id where the specific error took place.
     *
     * @param failedDataSourceId of the node hat failed
     * @deprecated use {@link #setDataSourceId(String)} instead
     */
    @Deprecated
    public DSErr setFailedDataSourceId(String failedDataSourceId) {
        mDataSourceId = failedDataSourceId;
        return this;
    }

    /**
     * Sets the error information for the path where the specific error took place.
     *
     * @param failedPath of the node hat failed
     * @deprecated use {@link #setPath(Path)} instead
     */
    @Deprecated
    public DSErr setFailedPath(Path failedPath) {
        mPath = failedPath;
        return this;
    }

    // factories

    /**
     * Should be used for temporary unavailable situations, for example no network.
     */
    public static DSErr downErr(String msg) {
        // Both plain down errors carry a retry time of -1, which isDowntimeUnspecified reports as
        // unknown.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createUnspecificDown(msg));
    }

    /**
     * Should be used for temporary unavailable situations, for example no network.
     */
    public static DSErr downErr(Throwable t) {
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createUnspecificDown(t));
    }

    /**
     * Should be used for throttle situations for example. It indicates some sort of throttle
     * which is done by the service provider and no specific milestone information is given when the operation can be retried.
     */
    public static DSErr throttleErr(String userMsg) {
        // -1 marks that no retry time is known, so the unit carries no meaning here.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(userMsg, -1, TimeUnit.MILLISECONDS));
    }

    /**
     * Should be used for throttle situations for example. It indicates some sort of throttle
     * which is done by the service provider, together with the time after which the operation can be retried.
     */
    public static DSErr throttleErr(String userMsg, long retryIn, TimeUnit timeUnit) {
        // A retryIn of exactly -1 is read as unspecified by isDowntimeUnspecified, whatever the
        // unit.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(userMsg, retryIn, timeUnit));
    }

    /**
     * Should be used in maintenance mode for example. It indicates that the service is currently down, for a specific duration.
     */
    public static DSErr downErr(String userMsg, long retryIn, TimeUnit timeUnit) {
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createTemporaryDown(userMsg, retryIn, timeUnit));
    }

    /**
     * Wraps the given {@link Err} into a {@link DSErrType#ChannelError}
     * If the cause is already an {@link IOErr} or {@link IOException} it will be reused, otherwise the given
     * argument will be used as a cause for a new IOErr.
     *
     * @param cause the cause to wrap
     * @return an new {@link DSErr}
     */
    public static DSErr channelIoErr(Err<?> cause) {

        // A cause that is neither an IOErr nor an IOException is wrapped in a new IOErr of type
        // Other and fed back into this method. That way unmatched causes also come out as a
        // ChannelError built from an IOErr.
        return Lang.matchTrace(cause,

                Lang.unmatched(o -> channelIoErr(new IOErr(IOErr.IOErrType.Other, cause))),

                Lang.is(IOErr.class, ioErr -> new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(ioErr))),

                Lang.is(IOException.class, ioErr -> new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(IOErr.fromException(ioErr)))));

    }

    /**
     * Wraps various kind of {@link Throwable}.
     *
     * @param e the cause to be wrapped
     * @return an new {@link DSErr}
     */
    public static DSErr auto(Throwable e) {

        // An existing DSErr is returned as it is, so calling this on an already wrapped error adds
        // no extra layer. Network failures map to ServiceUnavailable, FileNotFoundException maps
        // to ResourceNotFound, and any other IOException becomes a ChannelError. Anything else
        // becomes a ChannelError over an IOErr of type Other. The cases that name their class as a
        // string cast the argument themselves in the lambda.
        return Lang.matchTrace(e,
                Lang.unmatched(o -> channelIoErr(new IOErr(IOErr.IOErrType.Other, e))),

                Lang.is(DSErr.class, err -> err),

                Lang.is("java.nio.file.AccessDeniedException", o -> new DSErr(DSErrType.PermissionDenied, (Throwable) o)),
                Lang.is(Files.AccessDeniedException.class, o -> new DSErr(DSErrType.PermissionDenied, o)),

                Lang.is(NoRouteToHostException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),
                Lang.is(PortUnreachableException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),
                Lang.is(TimeoutException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),

                Lang.is(UnknownHostException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),
                Lang.is(BindException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),
                Lang.is(ConnectException.class, o -> new DSErr(DSErrType.ServiceUnavailable, o)),

                Lang.is("com.brilaro.wiz.exception.NodeNotFoundException", o -> new DSErr(DSErrType.ProtocolError, (Exception) o)),
                Lang.is("com.brilaro.wiz.exception.RepositoryLockedException", o -> new DSErr(DSErrType.ResourceLocked, (Exception) o)),
                Lang.is(FileNotFoundException.class, o -> new DSErr(DSErrType.ResourceNotFound, o)),

                Lang.is(IOException.class, ioErr -> new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(IOErr.fromException(ioErr))))
        );
    }

    public static DSErr channelIoErrOther(String msg) {
        // Null data source id and path add no extra context.
        return channelIoErrOther(msg, null, null);
    }

    public static DSErr channelIoErrOther(String msg, String dataSourceId, Path path) {
        // Only non-null context is set, so a null argument leaves that field empty.
        DSErr err = channelIoErr(new IOErr(IOErr.IOErrType.Other, msg));
        if (dataSourceId != null) {
            err.setDataSourceId(dataSourceId);
        }

        if (path != null) {
            err.setPath(path);
        }
        return err;
    }

    public static DSErr offlineModeErr(String msg) {
        // Offline mode is reported as a ChannelError, not as ServiceUnavailable, so checks for the
        // down type do not catch it.
        return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.OfflineMode, msg));
    }

    public static DSErr channelIoErr(String msg, IOException cause) {
        return channelIoErr(msg, cause, null, null);
    }

    public static DSErr channelIoErr(String msg, IOException cause, String dataSourceId, Path path) {
        // The message goes on the outer DSErr, while the IOException becomes an IOErr under a
        // DSChannelErr of type Io.
        IOErr ioErr = IOErr.fromException(cause);
        DSErr err = new DSErr(DSErrType.ChannelError, msg, DSChannelErr.createFromIO(ioErr));
        if (dataSourceId != null) {
            err.setDataSourceId(dataSourceId);
        }

        if (path != null) {
            err.setPath(path);
        }
        return err;
    }

    public static DSErr channelIoErr(String msg, IOErr cause) {
        return new DSErr(DSErrType.ChannelError, msg, DSChannelErr.createFromIO(cause));
    }

    /**
     * Constructs a full error stacktrace with using an {@link IOErr} as a cause.
     */
    public static DSErr channelIoErr(IOErr cause) {
        // The cast throws ClassCastException if that description entry is not a String.
        String msg = (String) cause.getDescription().get("");
        return new DSErr(DSErrType.ChannelError, msg, DSChannelErr.createFromIO(cause));
    }

    /**
     * Is returned when the type as not the expected subtype.
     *
     * @param type is the non matching type or <b>null</b>
     */
    public static DSErr invalidAbstraction(Class<?> type) {
        // A null type gets its own message instead of being printed into the text.
        if (type == null) {
            return new DSErr(DSErrType.AbstractionNotAvailable, "type is null");
        }
        return new DSErr(DSErrType.AbstractionNotAvailable, "type: " + type);
    }

    /**
     * When a filter does not match a query
     */
    public static DSErr invalidFilter(DSQuery.Filter filter) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid filter: " + filter);
    }

    /**
     * When a sorting does not match a query
     */
    public static DSErr invalidSorting(DSQuery.Sorting sorting) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid sorting: " + sorting);
    }

    /**
     * This error can be caused when a filter or a sorting is not valid in combination with each other
     */
    public static DSErr invalidQuery(DSQuery.Query query) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid query: " + query);
    }

    /**
     * When a isolation level is not supported
     */
    public static DSErr invalidIsolationLevel(DataSource.IsolationLevel level) {
        return new DSErr(DSErrType.UnsupportedIsolationLevel, "invalid level: " + level);
    }

    /**
     * Main error indicator, used together with various communication related failures.
     */
    public enum DSErrType {

        /**
         * This error occures when a node cannot be updated/deleted, since it is locked by another node.
         */
        ResourceLocked,
        /**
         * This error occurs when an expected node is not available.
         */
        ResourceNotFound,
        /**
         * This error is thrown when some network or protocol errors occured.
         */
        ChannelError,
        /**
         * This error is thrown when the currently used user is not allowed for the specific action.
         */
        PermissionDenied,
        /**
         * This error is thrown when the currently used credentials are denied. This can be caused
         * by a wrong user name or password.
         */
        AuthenticationDenied,
        /**
         * This error occurs when no more blocks can be added to a file or a position around <b>max int</b>
         * is added to an iterator and every node is reachable at that time
         */
        NoSpaceLeft,
        /**
         * This error occurs when a DSIterator is used which is already closed or when it is
         * closed during usage.
         */
        IteratorInvalidated,
        /**
         * This error occurs when the wanted abstraction is not supported
         */
        AbstractionNotAvailable,
        /**
         * This error occurs when a specific operation leads to no data
         */
        NoData,
        /**
         * This error occurs when a query is not supported or when an internal error occurs
         */
        QueryNotSupported,
        /**
         * This error occurs when a query should be unique, but has more than one result.
         */
        NotUnique,
        /**
         * This error occurs when an isolation level is not supported.
         */
        UnsupportedIsolationLevel,
        /**
         * This error reports that an unsupported version of a communication protocol has been detected
         */
        UnsupportedProtocolVersion,
        /**
         * This error indicates that the whole service is not operable anymore. This can be a network
         * outage or even a Soap-Fault with a down-time description.
         */
        ServiceUnavailable,
        /**
         * This error can be used to indicate an unrecognized bad behaviour, carrying the root cause
         * exception which is caused by the protocol implementation.
         * See {@link Err} for details about the stored cause.
         */
        ProtocolError,

        AccountExpired;
    }

    public enum DSChannelErrType {
        /**
         * Indicates an IO Error.
         * <p>
         * You may use {@link DSChannelErr#getCause()} to probe for an {@link IOErr} cause
         */
        Io,
        OfflineMode,
        /**
         * Indicates that some other was causing unmapped and unspecified exception.
         * <p>
         * You may use {@link DSChannelErr#getCause()} and typical java exception such as {@link RuntimeException}.
         */
        Other; // e.g. RuntimeExceptions
    }

    /**
     * Carries a user message and a retry delay, and a retryIn of -1 means the delay is unknown.
     */
    public static class DSDownErr extends Err<DSDownErrType> {

        private final String mUserMsg;
        private final long mRetryIn;
        private final TimeUnit mTimeUnit;

        DSDownErr(DSDownErrType t, String userMsg, long retryIn, TimeUnit timeUnit, Throwable cause) {
            super(t, cause);
            mUserMsg = userMsg;
            mRetryIn = retryIn;
            mTimeUnit = timeUnit;
        }

        public static DSDownErr createUnspecificDown(String userMsg) {
            // -1 in milliseconds marks an unknown downtime.
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, userMsg, -1, TimeUnit.MILLISECONDS, null);
        }

        public static DSDownErr createUnspecificDown(Throwable t) {
            // t must not be null. Its message, which may be null, becomes the user message, and t
            // stays the cause.
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, t.getMessage(), -1, TimeUnit.MILLISECONDS, t);
        }

        public static DSDownErr createTemporaryDown(String userMsg, long retryIn, TimeUnit timeUnit) {
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, userMsg, retryIn, timeUnit, null);
        }

        public static DSDownErr createThrottle(String userMsg, long retryIn, TimeUnit timeUnit) {
            return new DSDownErr(DSDownErrType.Throttle, userMsg, retryIn, timeUnit, null);
        }

        public static DSDownErr createThrottle(String userMsg, long retryIn, TimeUnit timeUnit, Throwable t) {
            return new DSDownErr(DSDownErrType.Throttle, userMsg, retryIn, timeUnit, t);
        }

        /**
         * Only exactly -1 counts as unspecified; any other negative value is reported as a
         * specified downtime.
         */
        public boolean isDowntimeUnspecified() {
            return mRetryIn == -1;
        }

        /**
         * Read together with getRetryTimeUnit. For example, 30 with SECONDS means 30 s, which
         * TimeUnit.SECONDS.toMillis(30) turns into 30000 ms.
         */
        public long getRetryIn() {
            return mRetryIn;
        }

        public TimeUnit getRetryTimeUnit() {
            return mTimeUnit;
        }

        public Optional<String> getUserMessage() {
            return Optional.some(mUserMsg);
        }
    }

    public enum DSDownErrType {
        TemporarilyUnavailable,
        Throttle;
    }

    public static class DSChannelErr extends Err<DSChannelErrType> {

        DSChannelErr(DSChannelErrType t) { // just to prevent incomplete usage
            super(t);
        }

        public DSChannelErr(DSChannelErrType t, Err<?> cause) {
            super(t, cause);
        }

        public DSChannelErr(DSChannelErrType t, Throwable cause) {
            super(t, cause);
        }

        public DSChannelErr(DSChannelErrType t, String msg) {
            super(t, msg);
        }

        public DSChannelErr(DSChannelErrType t, String msg, Err<?> cause) {
            super(t, msg, cause);
        }

        public DSChannelErr(DSChannelErrType t, String msg, Throwable cause) {
            super(t, msg, cause);
        }

        /**
         * Always of type Io, with the given IOErr as cause.
         */
        public static DSChannelErr createFromIO(IOErr cause) {
            return new DSChannelErr(DSChannelErrType.Io, cause);
        }

        public static DSChannelErr createFromOther(Throwable cause) {
            return new DSChannelErr(DSChannelErrType.Other, cause);
        }

        public static DSChannelErr createFromOther(Err<?> cause) {
            return new DSChannelErr(DSChannelErrType.Other, cause);
        }

        public static DSChannelErr createFromOther(String userMsg, Throwable cause) {
            return new DSChannelErr(DSChannelErrType.Other, userMsg, cause);
        }

    }
}
