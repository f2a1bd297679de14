package std.datasource.abstractions.ds;

/**
 * Marks a data source that lives on another machine.
 */
public interface DSRemote {
}
