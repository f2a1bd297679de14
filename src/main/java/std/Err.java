package std;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A typed error with an optional message and an optional cause, which is either another Err or a
 * Throwable.
 *
 * @param <T> the type of the error kind, usually an enum
 */
public class Err<T> {
    private static final Logger LOG = LoggerFactory.getLogger(Err.class);

    private final T mType;
    private final String mMessage;
    private final Err<?> mCauseErr;
    private final Throwable mCauseThrowable;
    private final StackTraceElement[] mTrace;
    private final List<Throwable> mSuppressed = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Err(T type) {
        this(type, null, null, null, true);
    }

    public Err(T type, Err<?> cause) {
        this(type, null, cause, null, true);
    }

    public Err(T type, Throwable cause) {
        this(type, null, null, cause, true);
    }

    public Err(T type, String msg) {
        this(type, msg, null, null, true);
    }

    /**
     * @param traceOpt whether to record where the error was made
     */
    public Err(T type, String msg, boolean traceOpt) {
        this(type, msg, null, null, traceOpt);
    }

    public Err(T type, String msg, Err<?> cause) {
        this(type, msg, cause, null, true);
    }

    public Err(T type, String msg, Throwable cause) {
        this(type, msg, null, cause, true);
    }

    private Err(T type, String msg, Err<?> causeErr, Throwable causeThrowable, boolean traceOpt) {
        mType = type;
        mMessage = msg;
        mCauseErr = causeErr;
        mCauseThrowable = causeThrowable;
        if (traceOpt) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            int skip = 0;
            while (skip < trace.length - 1 && trace[skip].getMethodName().equals("<init>")) {
                skip++;
            }
            mTrace = Arrays.copyOfRange(trace, skip, trace.length);
        } else {
            mTrace = new StackTraceElement[0];
        }
    }

    public T getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Optional<Object> getDescription() {
        return Optional.some(mMessage);
    }

    @SuppressWarnings("rawtypes")
    public Optional<Err> getCauseErr() {
        return Optional.some(mCauseErr);
    }

    public Optional<Throwable> getCauseThrowable() {
        return Optional.some(mCauseThrowable);
    }

    /**
     * @return the errors the registered {@link ErrMapping}s give for this one
     */
    public List<Err<?>> getMapped() {
        return Lang.applyErrMapping(this);
    }

    StackTraceElement[] getTrace() {
        return mTrace;
    }

    /**
     * Records a failure that happened while handling this error.
     */
    public void addSuppressed(Throwable throwable) {
        mSuppressed.add(throwable);
    }

    /**
     * Logs this error with its causes.
     */
    public void print() {
        LOG.warn("{}", ErrFormatter.Compact.format(this), asException());
    }

    public ErrException asException() {
        return new ErrException(this, 0);
    }

    @Override
    public String toString() {
        String type = mType == null ? getClass().getSimpleName()
                : getClass().getSimpleName() + "." + mType;
        return mMessage == null ? type : type + ": " + mMessage;
    }

    /**
     * A checked exception carrying an Err, to throw it through code that knows only exceptions.
     */
    public static class ErrException extends Exception {
        private final Err<?> mErr;

        /**
         * @param skipFrames frames of the Err's trace left off (the makers of the error)
         */
        public ErrException(Err<?> err, int skipFrames) {
            super(String.valueOf(err), err.mCauseThrowable != null ? err.mCauseThrowable
                    : err.mCauseErr != null ? err.mCauseErr.asException() : null);
            mErr = err;
            for (Throwable t : err.mSuppressed) {
                addSuppressed(t);
            }
            StackTraceElement[] trace = err.mTrace;
            if (trace.length > 0) {
                int skip = Math.min(Math.max(skipFrames, 0), trace.length - 1);
                setStackTrace(Arrays.copyOfRange(trace, skip, trace.length));
            }
        }

        public Err<?> getErrCause() {
            return mErr;
        }
    }

    /**
     * Formats an error with its chain of causes.
     */
    public enum ErrFormatter {
        /**
         * One line per error of the chain.
         */
        Compact("\n", false),
        /**
         * The same as Compact as HTML: lines joined by {@code <br>}, text escaped.
         */
        CompactHtml("<br>", true);

        private final String mLineSep;
        private final boolean mHtml;

        ErrFormatter(String lineSep, boolean html) {
            mLineSep = lineSep;
            mHtml = html;
        }

        public String format(Err<?> err) {
            List<String> lines = new ArrayList<>();
            Object cur = err;
            int depth = 0;
            while (cur != null && depth < 32) {
                String prefix = depth == 0 ? "" : "caused by: ";
                if (cur instanceof Err) {
                    Err<?> e = (Err<?>) cur;
                    lines.add(prefix + e);
                    cur = e.mCauseErr != null ? e.mCauseErr : e.mCauseThrowable;
                } else {
                    Throwable t = (Throwable) cur;
                    lines.add(prefix + t);
                    if (t instanceof ErrException) {
                        cur = ((ErrException) t).getErrCause().mCauseErr != null
                                ? ((ErrException) t).getErrCause().mCauseErr
                                : ((ErrException) t).getErrCause().mCauseThrowable;
                    } else {
                        cur = t.getCause() != t ? t.getCause() : null;
                    }
                }
                depth++;
            }
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) {
                    sb.append(mLineSep);
                }
                sb.append(mHtml ? escape(line) : line);
            }
            return sb.toString();
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
