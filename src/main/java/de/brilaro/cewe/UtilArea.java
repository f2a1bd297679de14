package de.brilaro.cewe;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.skia.Matrix;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions about areas of a page document: user or production area, empty, QR code of a video,
 * linked (entangled / meta) areas, and the area's corners on the page.
 */
public final class UtilArea {
    private UtilArea() {
    }

    /**
     * An area of a user layer.
     */
    public static boolean isUserArea(Area area) {
        SubGroup s = area.getParentSubGroup();
        return s != null && s.getId().isUser();
    }

    public static boolean isImage(Area area) {
        return area.getType() == AreaType.Image;
    }

    public static boolean isQRCodeForVideo(Area area) {
        return area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);
    }

    /**
     * An area without content (no image, no visible text, no SVG, ...).
     */
    public static boolean isEmpty(Area area) {
        switch (area.getType()) {
            case Image:
                return area.getAbstraction(AreaImage.class).isEmpty();
            case Html:
            case HtmlWithAddress:
                return area.getAbstraction(AreaHtml.class).isEmpty();
            case SVG:
                return area.getAbstraction(AreaSVG.class).isEmpty();
            case SVGCalendarium:
                return area.getAbstraction(AreaSVGCalendarium.class).isEmpty();
            case Drawing:
                return area.getAbstraction(AreaDrawing.class).isEmpty();
            case ProductionBackground:
                return area.getAbstraction(AreaProductionBackground.class).isEmpty();
            default:
                return true;
        }
    }

    public static boolean hasVisibleBorder(Area area) {
        AreaBorder border = area.getAbstraction(AreaBorder.class);
        return border != null && border.isVisible();
    }

    private static List<Area> getLinkedAreas(Area area, Markers.Namespace namespace) {
        List<Area> result = new ArrayList<>();
        Group group = area.getParentGroup();
        if (group == null) {
            return result;
        }
        ProjectDocument doc = group.getParentDocument();
        List<String> sets = area.getMarkers().get(namespace).asList();
        if (sets.isEmpty() || doc == null) {
            return result;
        }
        for (Group g : doc.getGroups()) {
            for (Area other : g.getSortedAreas()) {
                if (other == area) {
                    continue;
                }
                for (String set : sets) {
                    if (other.getMarkers().get(namespace).has(set)) {
                        result.add(other);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The other areas sharing an AREA_SET_ENTANGLED marker with the area.
     */
    public static List<Area> getAllEntangledAreas(Area area) {
        return getLinkedAreas(area, Markers.Namespace.AREA_SET_ENTANGLED);
    }

    /**
     * The other areas sharing an AREA_SET_META marker with the area.
     */
    public static List<Area> getAllMetaAreas(Area area) {
        return getLinkedAreas(area, Markers.Namespace.AREA_SET_META);
    }

    /**
     * True also for an area without entangled areas.
     */
    public static boolean areAllEntangledAreasEmpty(Area area) {
        for (Area a : getAllEntangledAreas(area)) {
            if (!isEmpty(a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The four corners of the rectangle, clockwise from top left, into dst (8 values).
     */
    public static void getPlanePoints(RectF rect, float[] dst) {
        dst[0] = rect.left;
        dst[1] = rect.top;
        dst[2] = rect.right;
        dst[3] = rect.top;
        dst[4] = rect.right;
        dst[5] = rect.bottom;
        dst[6] = rect.left;
        dst[7] = rect.bottom;
    }

    /**
     * The four corners of the area on the page, rotated around its center, written into dst and
     * returned; the matrix is reused as scratch.
     */
    public static float[] getAreaConverted(Area area, float[] dst, Matrix tmp) {
        RectF r = new RectF();
        area.get(r);
        getPlanePoints(r, dst);
        tmp.reset();
        tmp.setRotate(area.getRotation(), r.centerX(), r.centerY());
        float[] src = dst.clone();
        tmp.mapPoints(dst, src);
        return dst;
    }

    public static boolean areaCollidesWithPlane(Area area, Plane plane) {
        float[] planePoints = new float[8];
        getPlanePoints(plane.getInset().asRectF(), planePoints);
        float[] areaPoints = getAreaConverted(area, new float[8], new Matrix());
        return UtilMath.areRectsColliding(areaPoints, planePoints);
    }
}
