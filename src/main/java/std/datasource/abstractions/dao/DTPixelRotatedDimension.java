package std.datasource.abstractions.dao;

/**
 * The pixel size of an image as shown, after its rotation.
 */
public class DTPixelRotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {

    public static final class Dimension {
        private final int mWidth;
        private final int mHeight;

        public Dimension(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dimension && ((Dimension) o).mWidth == mWidth && ((Dimension) o).mHeight == mHeight;
        }

        @Override
        public int hashCode() {
            return 31 * mWidth + mHeight;
        }

        @Override
        public String toString() {
            return mWidth + "x" + mHeight;
        }
    }

    public DTPixelRotatedDimension(Dimension value) {
        super(value);
    }

    @Override
    public DTPixelRotatedDimension setValue(Dimension value) {
        return new DTPixelRotatedDimension(value);
    }
}
