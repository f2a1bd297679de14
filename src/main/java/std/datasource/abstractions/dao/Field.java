package std.datasource.abstractions.dao;

import java.util.Objects;

/**
 * A typed field of a {@link std.datasource.DTO}; two fields are equal when they are of the same
 * class and hold equal values.
 */
public abstract class Field<X> {
    private final X mValue;

    protected Field(X value) {
        mValue = value;
    }

    public X getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(mValue, ((Field<?>) o).mValue);
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + Objects.hashCode(mValue);
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
