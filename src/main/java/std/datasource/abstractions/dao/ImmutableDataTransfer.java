package std.datasource.abstractions.dao;

/**
 * A field whose value is replaced by making a new field.
 */
public abstract class ImmutableDataTransfer<X> extends Field<X> {
    protected ImmutableDataTransfer(X value) {
        super(value);
    }

    /**
     * @return a new field of the same kind holding the value
     */
    public abstract ImmutableDataTransfer<X> setValue(X value);
}
