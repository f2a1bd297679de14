package std.datasource.abstractions.dao;

/**
 * The path of an entry.
 */
public class DTPath extends ImmutableDataTransfer<Path> {
    public DTPath(Path value) {
        super(value);
    }

    @Override
    public DTPath setValue(Path value) {
        return new DTPath(value);
    }
}
