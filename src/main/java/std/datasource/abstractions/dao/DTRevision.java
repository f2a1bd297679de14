package std.datasource.abstractions.dao;

/**
 * The revision of an entry's content.
 */
public class DTRevision extends ImmutableDataTransfer<String> {
    public DTRevision(String value) {
        super(value);
    }

    @Override
    public DTRevision setValue(String value) {
        return new DTRevision(value);
    }
}
