package std;

/**
 * A value that may be absent. {@code some(null)} is the same as {@code none()}.
 */
public final class Optional<T> {
    private static final Optional<?> NONE = new Optional<>(null);

    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> none() {
        return (Optional<T>) NONE;
    }

    public static <T> Optional<T> some(T value) {
        if (value == null) {
            return none();
        }
        return new Optional<>(value);
    }

    public boolean isPresent() {
        return mValue != null;
    }

    public boolean isEmpty() {
        return mValue == null;
    }

    /**
     * @throws Panic when empty
     */
    public T get() throws Panic {
        if (mValue == null) {
            throw new Panic("optional value is not present");
        }
        return mValue;
    }

    public T get(T defValue) {
        return mValue != null ? mValue : defValue;
    }

    public T asNullable() {
        return mValue;
    }

    /**
     * @return what fn gives for the value, none when empty
     */
    public <R> Optional<R> ifPresent(Function<Optional<R>, T> fn) {
        if (mValue == null) {
            return none();
        }
        return fn.apply(mValue);
    }

    public <R> Optional<R> map(Function<R, T> fn) {
        if (mValue == null) {
            return none();
        }
        return some(fn.apply(mValue));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Optional)) {
            return false;
        }
        Object other = ((Optional<?>) o).mValue;
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue == null ? "none" : "some(" + mValue + ")";
    }
}
