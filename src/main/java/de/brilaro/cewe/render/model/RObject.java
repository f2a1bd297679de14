package de.brilaro.cewe.render.model;

import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

/**
 * An area prepared for rendering: its rectangle on the page (in document units, 1/10 mm), its
 * rotation in degrees about its centre, its decoration and border.
 */
public interface RObject {
    String getId();

    RType getType();

    float getLeft();

    float getTop();

    float getWidth();

    float getHeight();

    float getRotation();

    boolean isEmpty();

    AreaDecoration getDecoration();

    BorderSettings getBorderSettings();

    /**
     * Whether the user may not change the border.
     */
    boolean isFixedBorder();
}
