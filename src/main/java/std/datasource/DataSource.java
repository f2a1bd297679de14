package std.datasource;

import std.Function;
import std.Result;

/**
 * A store of entries (files, photos, records ...) reached through transactions.
 */
public interface DataSource {

    enum IsolationLevel {
        /**
         * no isolation, e.g. for single reads
         */
        None,
        /**
         * the data source's usual level
         */
        Default,
        /**
         * the strongest level the data source has
         */
        Best,
        MVCC,
        RepeatableRead,
        Serializable
    }

    String getId();

    /**
     * Runs fn in a transaction; the transaction is valid only while fn runs.
     */
    <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn);
}
