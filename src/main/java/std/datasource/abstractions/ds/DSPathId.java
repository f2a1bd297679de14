package std.datasource.abstractions.ds;

/**
 * Marks a data source whose ids are its paths.
 */
public interface DSPathId {
}
