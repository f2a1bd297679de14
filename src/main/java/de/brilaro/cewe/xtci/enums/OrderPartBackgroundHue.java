package de.brilaro.cewe.xtci.enums;

/**
 * Hue shift of a print background in an order part, in degrees.
 */
public enum OrderPartBackgroundHue {
    H0(0), H60(60), H120(120), H180(180), H240(240), H300(300);

    private final int degree;

    OrderPartBackgroundHue(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
