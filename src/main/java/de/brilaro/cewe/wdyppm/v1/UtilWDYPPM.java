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

    /**
     * Sets the image matrix (image pixels to area units) so that the image of the given size
     * covers the whole area, scaled uniformly and centred; what sticks out is cropped.
     */
    public static void scale_cropCenter(com.brilaro.wdg.Dimension size, AreaImage image) {
        Area a = image.getArea();
        float s = Math.max(a.getWidth() / size.getWidth(), a.getHeight() / size.getHeight());
        float tx = (a.getWidth() - size.getWidth() * s) / 2f;
        float ty = (a.getHeight() - size.getHeight() * s) / 2f;
        image.setImageMatrix(new float[]{s, 0, tx, 0, s, ty, 0, 0, 1});
        image.setImageSize(size.getWidth(), size.getHeight());
    }

    /**
     * Sets the image matrix so that the image of the given size fills the area exactly, each
     * axis scaled on its own. With storeSize the image size is also kept with the area.
     */
    public static void scale_stretch(com.brilaro.wdg.Dimension size, AreaImage image, boolean storeSize) {
        Area a = image.getArea();
        float sx = a.getWidth() / size.getWidth();
        float sy = a.getHeight() / size.getHeight();
        image.setImageMatrix(new float[]{sx, 0, 0, 0, sy, 0, 0, 0, 1});
        if (storeSize) {
            image.setImageSize(size.getWidth(), size.getHeight());
        }
    }

    /**
     * Crops the area's image to the area, centred ({@link #scale_cropCenter}), with the size the
     * provider gives; an empty area or a size that cannot be had leaves the matrix as it is.
     */
    public static void resetMatrixSafely(AreaImage image, ImgDimProvider dims) {
        if (image.isEmpty()) {
            return;
        }
        try {
            com.brilaro.wdg.Dimension d = dims.getRotImageSize(image.getImage());
            if (d != null && d.getWidth() > 0 && d.getHeight() > 0) {
                scale_cropCenter(d, image);
            }
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger(UtilWDYPPM.class).warn("no size for image {}", image.getImage(), e);
        }
    }
}
