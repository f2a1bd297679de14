package std;

import java.util.Arrays;

/**
 * An immutable array of floats.
 */
public final class ArrayFloat {
    private final float[] mValues;

    private ArrayFloat(float[] values) {
        mValues = values;
    }

    public static ArrayFloat fromValues(float... values) {
        return new ArrayFloat(values.clone());
    }

    public int length() {
        return mValues.length;
    }

    public float get(int i) {
        return mValues[i];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayFloat && Arrays.equals(mValues, ((ArrayFloat) o).mValues);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mValues);
    }

    @Override
    public String toString() {
        return Arrays.toString(mValues);
    }
}
