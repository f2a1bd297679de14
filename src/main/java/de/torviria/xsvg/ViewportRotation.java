package de.torviria.xsvg;

/**
 * Rotation of a document's viewport in steps of 90 degrees, clockwise.
 */
public enum ViewportRotation {
    NORMAL(0),
    CLOCKWISE(90),
    HALF(180),
    COUNTERCLOCKWISE(270);

    private final int angle;

    ViewportRotation(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }
}
