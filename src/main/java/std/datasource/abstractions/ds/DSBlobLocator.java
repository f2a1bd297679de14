package std.datasource.abstractions.ds;

/**
 * Marks a data source whose blobs can be located by URL.
 */
public interface DSBlobLocator {
}
