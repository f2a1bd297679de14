package de.brilaro.cewe.xtci.enums;

/**
 * Rotation of a print background in an order part, in degrees.
 */
public enum OrderPartBackgroundRotation {
    R0(0), R90(90), R180(180), R270(270);

    private final int degree;

    OrderPartBackgroundRotation(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
