package std.datasource.abstractions.dao;

import java.util.List;

/**
 * Entries standing for a folder, e.g. for previews.
 */
public class DTRepresentatives extends ImmutableDataTransfer<List<Id>> {
    public DTRepresentatives(List<Id> value) {
        super(value);
    }

    @Override
    public DTRepresentatives setValue(List<Id> value) {
        return new DTRepresentatives(value);
    }
}
