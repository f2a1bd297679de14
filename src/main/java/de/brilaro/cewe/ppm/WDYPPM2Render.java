package de.brilaro.cewe.ppm;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;

/**
 * Turns the areas of a page document into the render model.
 */
public final class WDYPPM2Render {

    private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    private WDYPPM2Render() {
    }

    /**
     * The render object of the area by its type (image, text, SVG, drawing); other areas become a
     * plain RObject of their rectangle.
     */
    public static RObject convert(CWProject project, Area area) {
        switch (area.getType()) {
            case Image: {
                AreaImage ai = area.getAbstraction(AreaImage.class);
                float[] m = new float[9];
                ai.getImageMatrix(m);
                return new RImage(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(),
                        ai.getImage(), m, ai.getImageEffects());
            }
            case Html: {
                AreaHtml ah = area.getAbstraction(AreaHtml.class);
                return new RHTML(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(),
                        ah.getMarkup(), ah.getBackgroundColor());
            }
            case SVG:
            case SVGCalendarium: {
                AreaSVG as = area.getType() == de.brilaro.cewe.wdyppm.v1.AreaType.SVG ? area.getAbstraction(AreaSVG.class)
                        : area.getAbstraction(AreaSVGCalendarium.class);
                return new RSVG(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), as.getSVG());
            }
            case Drawing: {
                // drawings are stored in the coordinates of their area
                AreaDrawing ad = area.getAbstraction(AreaDrawing.class);
                return new RDrawing(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(),
                        ad.getDrawing(), IDENTITY);
            }
            default:
                return new RObject(area.getId(), area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation());
        }
    }
}
