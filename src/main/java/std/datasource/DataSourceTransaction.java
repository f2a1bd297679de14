package std.datasource;

import std.Result;

/**
 * A transaction offers its operations as abstractions (DSPathRead, DSQuery ...).
 */
public interface DataSourceTransaction {
    /**
     * @return the implementation of the abstraction, or the error
     * {@link DSErr.DSErrType#AbstractionNotAvailable}
     */
    <T> Result<T, DSErr> getAbstraction(Class<T> abstraction);
}
