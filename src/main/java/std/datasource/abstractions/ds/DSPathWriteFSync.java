package std.datasource.abstractions.ds;

/**
 * A {@link DSPathWrite} whose writes are on disk when it returns.
 */
public interface DSPathWriteFSync extends DSPathWrite {
}
