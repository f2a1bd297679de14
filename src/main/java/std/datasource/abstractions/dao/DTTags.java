package std.datasource.abstractions.dao;

import java.util.List;

/**
 * The tags of an entry.
 */
public class DTTags extends ImmutableDataTransfer<List<String>> {
    public DTTags(List<String> value) {
        super(value);
    }

    @Override
    public DTTags setValue(List<String> value) {
        return new DTTags(value);
    }
}
