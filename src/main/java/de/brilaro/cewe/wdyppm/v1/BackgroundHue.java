package de.brilaro.cewe.wdyppm.v1;

/**
 * The hue shift of a multicolour production background, in degrees.
 */
public enum BackgroundHue {
    H0(0), H60(60), H120(120), H180(180), H240(240), H300(300);

    private final int degree;

    BackgroundHue(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
