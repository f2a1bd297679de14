package std.datasource;

/**
 * Id-addressed access to entries, whichever data source holds them.
 */
public interface AccessId extends DSHandle {
}
