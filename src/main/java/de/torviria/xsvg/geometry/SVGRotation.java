package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;

/**
 * An SVG rotate(angle, cx, cy): degrees clockwise around a center.
 */
public class SVGRotation {
    private final double angle;
    private final Point center;

    public SVGRotation(double angle, Point center) {
        this.angle = angle;
        this.center = center;
    }

    public double getAngle() {
        return angle;
    }

    public Point getCenter() {
        return center;
    }
}
