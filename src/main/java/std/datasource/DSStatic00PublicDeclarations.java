package std.datasource;

import java.util.List;

import std.Result;

/**
 * First link of the static facade {@link DS}: the types it hands out.
 */
public class DSStatic00PublicDeclarations {

    DSStatic00PublicDeclarations() {
    }

    /**
     * An {@link Iterator} over a list; it starts before the first element.
     */
    public static class ListIterator<T> implements Iterator<T> {
        protected final List<T> mList;
        private int mPos = -1;

        public ListIterator(List<T> list) {
            mList = list;
        }

        @Override
        public Result<T, DSErr> getCurrent() {
            if (mPos < 0 || mPos >= mList.size()) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData, "iterator is at " + mPos + " of " + mList.size(), false));
            }
            return Result.ok(mList.get(mPos));
        }

        @Override
        public Result<Long, DSErr> move(long delta) {
            long target = Math.max(-1, Math.min(mList.size(), mPos + delta));
            long moved = target - mPos;
            mPos = (int) target;
            if (mPos >= mList.size() && delta > 0) {
                // stepping past the last element is no move onto an element
                moved = Math.max(0, moved - 1);
            }
            return Result.ok(moved);
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            return Result.ok((long) mList.size());
        }

        @Override
        public Result<Iterator<T>, DSErr> revalidate() {
            return Result.ok(new ListIterator<>(mList));
        }
    }
}
