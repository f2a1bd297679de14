package std;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable outcome: either a value (ok) or an error (err).
 *
 * @param <V> type of the value
 * @param <E> type of the error
 */
public final class Result<V, E> {
    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    private final boolean mOk;
    private final V mValue;
    private final E mErr;

    private Result(boolean ok, V value, E err) {
        mOk = ok;
        mValue = value;
        mErr = err;
    }

    public static <V, E> Result<V, E> ok(V value) {
        return new Result<>(true, value, null);
    }

    public static <V, E> Result<V, E> err(E err) {
        return new Result<>(false, null, err);
    }

    /**
     * Copies the error of another result.
     *
     * @throws Panic if the other result is ok
     */
    public static <V, E> Result<V, E> err(Result<?, E> res) throws Panic {
        return new Result<>(false, null, res.getErr());
    }

    /**
     * An ok result holding {@link None#NIL}.
     */
    @SuppressWarnings("unchecked")
    public static <V, E> Result<V, E> none() {
        return new Result<>(true, (V) None.NIL, null);
    }

    /**
     * Same as {@link #none()}, for any value type.
     */
    public static <V, E> Result<V, E> noValue() {
        return none();
    }

    /**
     * An ok result holding {@link None#NIL} whose error type is None.
     */
    @SuppressWarnings("unchecked")
    public static <V> Result<V, None> noError() {
        return new Result<>(true, (V) None.NIL, null);
    }

    /**
     * Re-types an err result.
     *
     * @throws Panic if the result is ok
     */
    public static <V, E> Result<V, E> castErr(Result<?, E> res) throws Panic {
        return new Result<>(false, null, res.getErr());
    }

    /**
     * Re-types an ok result.
     *
     * @throws Panic if the result holds an error
     */
    public static <V, E> Result<V, E> castOk(Result<V, ?> res) throws Panic {
        return new Result<>(true, res.get(), null);
    }

    /**
     * @return true when all given results are ok
     */
    public static boolean isOk(Result<?, ?>... results) {
        for (Result<?, ?> res : results) {
            if (!res.isOk()) {
                return false;
            }
        }
        return true;
    }

    public boolean isOk() {
        return mOk;
    }

    public boolean hasErr() {
        return !mOk;
    }

    /**
     * @return true when this holds an {@link Err} of the given type
     */
    public boolean isErr(Enum<?> type) {
        return !mOk && mErr instanceof Err && ((Err<?>) mErr).getType() == type;
    }

    /**
     * @throws Panic if this holds an error
     */
    public V get() throws Panic {
        if (!mOk) {
            if (mErr instanceof Err) {
                throw new Panic("result holds an error: " + mErr, ((Err<?>) mErr).asException());
            }
            throw new Panic("result holds an error: " + mErr);
        }
        return mValue;
    }

    /**
     * @return the value, or defValue if this holds an error
     */
    public V get(V defValue) {
        return mOk ? mValue : defValue;
    }

    /**
     * @throws Panic if this is ok
     */
    public E getErr() throws Panic {
        if (mOk) {
            throw new Panic("result holds no error");
        }
        return mErr;
    }

    /**
     * Maps the value; an error passes through.
     */
    public <R> Result<R, E> ifOk(Function<Result<R, E>, V> fn) {
        if (mOk) {
            return fn.apply(mValue);
        }
        return new Result<>(false, null, mErr);
    }

    /**
     * Maps the error; a value passes through.
     */
    public <E2> Result<V, E2> ifErr(Function<Result<V, E2>, E> fn) {
        if (!mOk) {
            return fn.apply(mErr);
        }
        return new Result<>(true, mValue, null);
    }

    public <R> R match(Function<R, V> okFn, Function<R, E> errFn) {
        return mOk ? okFn.apply(mValue) : errFn.apply(mErr);
    }

    /**
     * Like {@link #match(Function, Function)}, with an error function that may throw.
     */
    public <R, X extends Exception> R matchOrThrow(Function<R, V> okFn, ExceptionalFunction<R, E, X> errFn) throws X {
        return mOk ? okFn.apply(mValue) : errFn.apply(mErr);
    }

    /**
     * Same as {@link #ifOk(Function)}.
     */
    public <R> Result<R, E> match(Function<Result<R, E>, V> okFn) {
        return ifOk(okFn);
    }

    public <R, E2> Result<R, E2> matchR(Function<Result<R, E2>, V> okFn, Function<Result<R, E2>, E> errFn) {
        return mOk ? okFn.apply(mValue) : errFn.apply(mErr);
    }

    /**
     * Logs the error, if any.
     */
    public Result<V, E> logErr() {
        if (!mOk) {
            if (mErr instanceof Err) {
                ((Err<?>) mErr).print();
            } else {
                LOG.warn("error: {}", mErr);
            }
        }
        return this;
    }

    /**
     * @throws Panic if this holds an error
     */
    public Result<V, E> assertOk() throws Panic {
        get();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Result)) {
            return false;
        }
        Result<?, ?> other = (Result<?, ?>) o;
        return mOk == other.mOk && java.util.Objects.equals(mValue, other.mValue)
                && java.util.Objects.equals(mErr, other.mErr);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mOk, mValue, mErr);
    }

    @Override
    public String toString() {
        return mOk ? "ok(" + mValue + ")" : "err(" + mErr + ")";
    }
}
