package de.brilaro.cewe.ppm;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;

/**
 * Turns the areas of a page document into the render model.
 */
public final class WDYPPM2Render {

    private WDYPPM2Render() {
    }

    /**
     * The render object of the area by its type; a production background renders as an image of
     * its background (identity matrix).
     */
    public static RObject convert(CWProject project, Area area) {
        switch (area.getType()) {
            case Image:
                return PPMRImage.createFromImage(area.getAbstraction(AreaImage.class));
            case Html:
                return new PPMRHTML(area.getAbstraction(AreaHtml.class));
            case HtmlWithAddress:
                return new PPMRHTML(area.getAbstraction(AreaHtmlWithAddress.class));
            case SVG:
                return new PPMRSVG(area.getAbstraction(AreaSVG.class), RType.SVG);
            case SVGCalendarium:
                return new PPMRSVG(area.getAbstraction(AreaSVGCalendarium.class), RType.SVG);
            case Drawing:
                return new PPMRDrawing(area, area.getAbstraction(AreaDrawing.class));
            case ProductionBackground:
                return PPMRImage.createCustom(area, area.getAbstraction(AreaProductionBackground.class).getBackground(),
                        new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
            default:
                throw new IllegalArgumentException("cannot render " + area.getType());
        }
    }
}
