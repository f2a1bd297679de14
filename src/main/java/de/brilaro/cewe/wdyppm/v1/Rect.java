package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A rectangle of the document in 1/10 mm, stored as the attributes left, top, right, bottom.
 */
@Root(name = "rect")
public class Rect implements Hashable {
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float right;
    @Attribute
    private float bottom;

    Rect() {
    }

    public Rect(RectF r) {
        set(r);
    }

    public Rect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Rect createCopy(Rect r) {
        return r == null ? null : new Rect(r.left, r.top, r.right, r.bottom);
    }

    public void set(RectF r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    public RectF asRectF() {
        return new RectF(left, top, right, bottom);
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getWidth() {
        return right - left;
    }

    public float getHeight() {
        return bottom - top;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(left).update(top).update(right).update(bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Rect)) return false;
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        return asRectF().hashCode();
    }

    @Override
    public String toString() {
        return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
