package std.datasource;

/**
 * The static facade of the data-source layer: read, write, get, list, delete, exists, query,
 * copy ... over a data source, a transaction or a handle, addressed by id or path. Its methods
 * live in the chain DSStatic00 ... DSStatic13.
 */
public final class DS extends DSStatic13Backoff {
    private DS() {
    }
}
