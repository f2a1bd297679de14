package std.datasource.abstractions.ds;

/**
 * Marks a data source that makes new entries when an unknown id is written.
 */
public interface DSIdCreate {
}
