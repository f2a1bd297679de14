package std.concurrent;

import std.Err;
import std.Result;

/**
 * The error of asynchronous work.
 */
public class AsyncErr extends Err<AsyncErr.AsyncErrType> {

    public enum AsyncErrType {
        /**
         * the work failed with an error or exception
         */
        Failed,
        /**
         * the work or the wait for it was interrupted
         */
        Interrupted,
        /**
         * the work was discarded or rejected
         */
        Ignored
    }

    public AsyncErr(AsyncErrType type) {
        super(type);
    }

    public AsyncErr(AsyncErrType type, Throwable cause) {
        super(type, cause);
    }

    public AsyncErr(AsyncErrType type, String msg) {
        super(type, msg);
    }

    public AsyncErr(AsyncErrType type, Err<?> cause) {
        super(type, cause);
    }

    public AsyncErr(AsyncErrType type, String msg, Throwable cause) {
        super(type, msg, cause);
    }

    /**
     * For {@code result.ifErr(AsyncErr::failed)}: an AsyncErr stays as it is, any other Err
     * becomes its cause in a {@link AsyncErrType#Failed}, a Throwable likewise, anything else its
     * text.
     */
    public static <V> Result<V, AsyncErr> failed(Object err) {
        if (err instanceof AsyncErr) {
            return Result.err((AsyncErr) err);
        }
        if (err instanceof Err) {
            return Result.err(new AsyncErr(AsyncErrType.Failed, (Err<?>) err));
        }
        if (err instanceof Throwable) {
            return Result.err(new AsyncErr(AsyncErrType.Failed, (Throwable) err));
        }
        return Result.err(new AsyncErr(AsyncErrType.Failed, String.valueOf(err)));
    }
}
