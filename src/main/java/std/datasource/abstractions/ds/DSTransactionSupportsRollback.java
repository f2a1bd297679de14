package std.datasource.abstractions.ds;

/**
 * Marks a transaction that is dropped as a whole when it fails.
 */
public interface DSTransactionSupportsRollback {
}
