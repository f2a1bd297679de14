package de.brilaro.core.graphics;

/**
 * A float rectangle given by its edges.
 */
public class RectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public RectF(RectF src) {
        this(src.left, src.top, src.right, src.bottom);
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
