package std.datasource.abstractions.dao;

/**
 * A number of entries, e.g. in a group.
 */
public class DTCount extends ImmutableDataTransfer<Long> {
    public DTCount(Long value) {
        super(value);
    }

    @Override
    public DTCount setValue(Long value) {
        return new DTCount(value);
    }
}
