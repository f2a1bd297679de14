package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectPointsF;

/**
 * Geometry helpers of the page document.
 */
public final class UtilWDYPPM {

    private UtilWDYPPM() {
    }

    /**
     * The orientation a new product is created in; DEFAULT keeps the one of its construction
     * manual.
     */
    public enum Orientation {
        DEFAULT, PORTRAIT, LANDSCAPE, SQUARE
    }

    /**
     * The four corners of the area rotated about its centre (the area as it lies on the page).
     */
    public static void calculateProjection(Area area, RectPointsF dst) {
        calculateProjection(area, dst, false, false);
    }

    /**
     * Like calculateProjection(area, dst), optionally widened by the bleed of the area's border
     * (its stroke, width in mm = 10 units, drawn outside the area) and by its decoration.
     */
    public static void calculateProjection(Area area, RectPointsF dst, boolean includeBleed, boolean includeDecoration) {
        float l = area.getLeft();
        float t = area.getTop();
        float r = l + area.getWidth();
        float b = t + area.getHeight();
        if (includeDecoration && area.hasAbstraction(AreaDecoration.class)) {
            Rect e = de.brilaro.cewe.ppm.UtilEditor.enlargeForDecoration(area, new Rect(l, t, r, b));
            l = e.getLeft();
            t = e.getTop();
            r = e.getRight();
            b = e.getBottom();
        }
        if (includeBleed && area.hasAbstraction(AreaBorder.class)) {
            float w = area.getAbstraction(AreaBorder.class).getWidth() * 10f;
            l -= w;
            t -= w;
            r += w;
            b += w;
        }
        float cx = area.getLeft() + area.getWidth() / 2f;
        float cy = area.getTop() + area.getHeight() / 2f;
        double rad = Math.toRadians(area.getRotation());
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float[] corners = {l, t, r, t, r, b, l, b};
        for (int i = 0; i < 8; i += 2) {
            float x = corners[i] - cx;
            float y = corners[i + 1] - cy;
            corners[i] = cx + x * cos - y * sin;
            corners[i + 1] = cy + x * sin + y * cos;
        }
        dst.set(corners);
    }
}
