package std.datasource.abstractions.dao;

/**
 * The time an image was taken, in milliseconds since the epoch.
 */
public class DTTakenAt extends ImmutableDataTransfer<Long> {
    public DTTakenAt(Long value) {
        super(value);
    }

    @Override
    public DTTakenAt setValue(Long value) {
        return new DTTakenAt(value);
    }
}
