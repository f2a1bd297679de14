package de.brilaro.cewe.ppm;

import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Tells a renderer the size an area is drawn at (in the units of the canvas it draws on).
 */
public interface AreaToPxScaleResolver {
    float getTypesafeWidthMM(Area a);

    float getTypesafeHeightMM(Area a);
}
