package std.datasource.abstractions.dao;

/**
 * The pixel size of an image as stored, before its rotation.
 */
public class DTPixelUnrotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {
    public DTPixelUnrotatedDimension(DTPixelRotatedDimension.Dimension value) {
        super(value);
    }

    @Override
    public DTPixelUnrotatedDimension setValue(DTPixelRotatedDimension.Dimension value) {
        return new DTPixelUnrotatedDimension(value);
    }
}
