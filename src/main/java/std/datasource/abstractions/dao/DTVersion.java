package std.datasource.abstractions.dao;

/**
 * The version of an entry.
 */
public class DTVersion extends ImmutableDataTransfer<Long> {
    public DTVersion(Long value) {
        super(value);
    }

    @Override
    public DTVersion setValue(Long value) {
        return new DTVersion(value);
    }
}
