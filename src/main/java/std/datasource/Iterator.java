package std.datasource;

import std.Result;

/**
 * A cursor over entries. It starts before the first entry; move(1) steps onto the next.
 */
public interface Iterator<T> {
    /**
     * @return the entry the cursor is on
     */
    Result<T, DSErr> getCurrent();

    /**
     * @return how many entries the cursor moved, less than delta (0) at the end
     */
    Result<Long, DSErr> move(long delta);

    /**
     * @return the number of entries, negative if unknown
     */
    Result<Long, DSErr> getSizeHint();

    /**
     * @return a fresh iterator over the current state, after {@link DSErr.DSErrType#IteratorInvalidated}
     */
    Result<Iterator<T>, DSErr> revalidate();
}
