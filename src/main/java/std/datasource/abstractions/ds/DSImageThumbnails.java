package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Reads smaller versions of images the data source keeps.
 */
public interface DSImageThumbnails {

    /**
     * Names one of the kept sizes.
     */
    final class ThumbnailMapping {
        private final long mId;

        private ThumbnailMapping(long id) {
            mId = id;
        }

        public static ThumbnailMapping createWithId(long id) {
            return new ThumbnailMapping(id);
        }

        public long getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ThumbnailMapping && ((ThumbnailMapping) o).mId == mId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(mId);
        }

        @Override
        public String toString() {
            return String.valueOf(mId);
        }
    }

    /**
     * @return the smallest kept size covering width x height, none if no kept size does
     */
    Optional<ThumbnailMapping> mapSize(int width, int height);

    <R> Result<R, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn);
}
