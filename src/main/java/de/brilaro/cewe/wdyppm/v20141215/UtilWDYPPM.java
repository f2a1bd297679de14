package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.Dimension;

/**
 * Geometry helpers of the 2014-12-15 model.
 */
public final class UtilWDYPPM {
    private UtilWDYPPM() {
    }

    /**
     * Sets the image matrix so that the image of the given size fills the area exactly, each axis
     * scaled on its own. The flag is kept for the callers of this model; the matrix is the same.
     */
    public static void scale_stretch(Dimension size, AreaImage image, boolean storeSize) {
        Area a = image.getArea();
        image.setImageMatrix(new float[]{a.getWidth() / size.getWidth(), 0, 0, 0, a.getHeight() / size.getHeight(), 0, 0, 0, 1});
    }
}
