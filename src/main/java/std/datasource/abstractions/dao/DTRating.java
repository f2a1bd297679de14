package std.datasource.abstractions.dao;

/**
 * The rating of an entry.
 */
public class DTRating extends ImmutableDataTransfer<Integer> {
    public DTRating(Integer value) {
        super(value);
    }

    @Override
    public DTRating setValue(Integer value) {
        return new DTRating(value);
    }
}
