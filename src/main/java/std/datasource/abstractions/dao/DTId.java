package std.datasource.abstractions.dao;

/**
 * The id of an entry.
 */
public class DTId extends ImmutableDataTransfer<Id> {
    public DTId(Id value) {
        super(value);
    }

    @Override
    public DTId setValue(Id value) {
        return new DTId(value);
    }
}
