package de.brilaro.cewe.ppm;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Rect;

/**
 * Editing helpers shared by the page products.
 */
public final class UtilEditor {

    private UtilEditor() {
    }

    /**
     * The rectangle a decoration (mask/overlay) of the area covers, for the area rectangle r. The
     * decorations of this document model are drawn onto the area's own rectangle, so the result
     * is a copy of r.
     */
    public static Rect enlargeForDecoration(Area area, Rect r) {
        return Rect.createCopy(r);
    }
}
