package std.datasource.abstractions.dao;

/**
 * Whether an entry is a file or a folder.
 */
public class DTEntryType extends ImmutableDataTransfer<DTEntryType.EntryType> {
    public enum EntryType {
        Regular,
        Directory
    }

    public DTEntryType(EntryType value) {
        super(value);
    }

    @Override
    public DTEntryType setValue(EntryType value) {
        return new DTEntryType(value);
    }
}
