package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;

/**
 * Not threadsafe!
 */
public class DefaultRectangle implements Rectangle, Cloneable {
    private final DefaultPoint origin;
    private final DefaultDimension dimension;

    public DefaultRectangle(Point origin, Dimension dimension) {
        this.origin = new DefaultPoint(origin);
        this.dimension = new DefaultDimension(dimension);
    }

    @Override
    public DefaultPoint getOrigin() {
        return origin;
    }

    @Override
    public DefaultDimension getDimension() {
        return dimension;
    }

    /**
     * Scales origin and size around (0,0).
     */
    public DefaultRectangle scale(float factor) {
        origin.scale(factor, factor);
        dimension.scale(factor);
        return this;
    }

    @Override
    public DefaultRectangle clone() {
        return new DefaultRectangle(origin, dimension);
    }

    @Override
    public String toString() {
        return "[" + origin + " " + dimension + "]";
    }
}
