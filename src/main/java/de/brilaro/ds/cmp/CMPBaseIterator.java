package de.brilaro.ds.cmp;

import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Iterator over a list of cloud objects loaded at once by a loader; each element is turned into a
 * DTO by asDTO. The position starts before the first element (-1); revalidate loads the list again.
 */
public abstract class CMPBaseIterator<T> implements Iterator<DTO> {
    private final Callable<Result<List<T>, DSErr>> mLoader;
    private List<T> mData = Collections.emptyList();
    private long mPosition = -1;

    protected CMPBaseIterator(Callable<Result<List<T>, DSErr>> loader) {
        mLoader = loader;
    }

    protected abstract Result<DTO, DSErr> asDTO(T t);

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (mPosition < 0 || mPosition >= mData.size()) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        return asDTO(mData.get((int) mPosition));
    }

    /**
     * Moves like PhotoIteratorPaginated: forward stops at the last element, backward at the first;
     * returns the distance actually moved.
     */
    @Override
    public Result<Long, DSErr> move(long delta) {
        long old = mPosition;
        if (delta > 0) {
            mPosition = Math.min(mData.size() - 1, mPosition + delta);
        } else if (delta < 0) {
            mPosition = Math.min(mPosition, Math.max(0, mPosition + delta));
        }
        return Result.ok(mPosition - old);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok((long) mData.size());
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        mPosition = -1;
        Result<List<T>, DSErr> res = mLoader.call();
        if (res.hasErr()) {
            return Result.err(res.getErr());
        }
        mData = res.get();
        return Result.ok(this);
    }
}
