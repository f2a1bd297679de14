package std.datasource.abstractions.dao;

/**
 * A snapshot (commit or tag) of a data source.
 */
public class DTSnapshot extends ImmutableDataTransfer<Snapshot> {
    public DTSnapshot(Snapshot value) {
        super(value);
    }

    @Override
    public DTSnapshot setValue(Snapshot value) {
        return new DTSnapshot(value);
    }
}
