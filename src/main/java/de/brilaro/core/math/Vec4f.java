package de.brilaro.core.math;

/**
 * Four floats, used as a color r, g, b, a.
 */
public class Vec4f {
    public float r;
    public float g;
    public float b;
    public float a;

    public Vec4f(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
