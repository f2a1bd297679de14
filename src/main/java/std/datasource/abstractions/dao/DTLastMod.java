package std.datasource.abstractions.dao;

/**
 * The time of the last change, in milliseconds since the epoch.
 */
public class DTLastMod extends ImmutableDataTransfer<Long> {
    public DTLastMod(Long value) {
        super(value);
    }

    @Override
    public DTLastMod setValue(Long value) {
        return new DTLastMod(value);
    }
}
