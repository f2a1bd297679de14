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

    /**
     * Decides which areas of a group belong to the page a template is put on.
     */
    public interface TemplateProvider {
        boolean isAreaInPlane(Area area, com.brilaro.wdg.RectF plane);
    }

    /**
     * Places the content of an image area after the area got its template rectangle.
     */
    public interface MatrixOperations {
        void resetMatrix(Area area);
    }

    /**
     * Puts the layout of the template on a page of the group: the user's areas the provider counts
     * as inside the cut rectangle are removed, then one area per template area is added on the
     * user layer in the template's order (image areas as photos, text areas as texts, clipart areas
     * as SVGs), the layout's coordinate space scaled onto the cut rectangle; an area reaching the
     * layout's border is widened to the bleed rectangle there. The given photos fill the new image
     * areas in order (null leaves them empty); each new image area is then handed to ops.
     *
     * @return the ids of the added areas, in template order
     */
    public static String[] setTemplate(de.brilaro.cewe.wdyppm.v1.ProjectDocument doc, de.brilaro.cewe.wdyppm.v1.GroupId groupId,
                                       de.brilaro.cewe.wdyppm.v1.ImgDimProvider dims, de.brilaro.cewe.resources.layout.Template template,
                                       java.util.List<std.datasource.abstractions.dao.Id> photos, TemplateProvider provider,
                                       com.brilaro.wdg.RectF cut, com.brilaro.wdg.RectF safe, com.brilaro.wdg.RectF bleed,
                                       de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation, MatrixOperations ops) {
        de.brilaro.cewe.wdyppm.v1.Group group = doc.getGroup(groupId);
        for (Area a : group.getSortedAreas()) {
            if (a.getParentSubGroup().getId().isUser() && provider.isAreaInPlane(a, cut)) {
                doc.removeArea(a.getId());
            }
        }
        de.brilaro.cewe.resources.layout.Layout layout = template.getLayout();
        java.util.List<String> added = new java.util.ArrayList<>();
        if (layout == null) {
            return new String[0];
        }
        float lw = layout.getWidth() == null ? cut.width() : layout.getWidth();
        float lh = layout.getHeight() == null ? cut.height() : layout.getHeight();
        float sx = cut.width() / lw;
        float sy = cut.height() / lh;
        int photo = 0;
        for (de.brilaro.cewe.resources.layout.Area ta : layout.getAreasZSorted()) {
            de.brilaro.cewe.wdyppm.v1.AreaType type = contains(layout.getImageAreas(), ta) ? de.brilaro.cewe.wdyppm.v1.AreaType.Image
                    : contains(layout.getClipartAreas(), ta) ? de.brilaro.cewe.wdyppm.v1.AreaType.SVG : de.brilaro.cewe.wdyppm.v1.AreaType.Html;
            float w = ta.getWidth();
            float h = ta.getHeight();
            float left = ta.getLeft() != null ? ta.getLeft() : (ta.getCenterX() != null ? ta.getCenterX() - w / 2f : 0);
            float top = ta.getTop() != null ? ta.getTop() : (ta.getCenterY() != null ? ta.getCenterY() - h / 2f : 0);
            com.brilaro.wdg.RectF r = new com.brilaro.wdg.RectF(cut.left + left * sx, cut.top + top * sy,
                    cut.left + (left + w) * sx, cut.top + (top + h) * sy);
            if (bleed != null) {
                if (left <= 0) r.left = bleed.left;
                if (top <= 0) r.top = bleed.top;
                if (left + w >= lw) r.right = bleed.right;
                if (top + h >= lh) r.bottom = bleed.bottom;
            }
            Area a = doc.addArea(groupId, de.brilaro.cewe.wdyppm.v1.SubGroupId.USER(), type);
            a.set(r);
            a.setRotation(ta.getRotation() == null ? 0 : ta.getRotation());
            if (type == de.brilaro.cewe.wdyppm.v1.AreaType.Image) {
                if (photos != null && photo < photos.size()) {
                    a.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaImage.class).setImage(photos.get(photo++));
                }
                if (ops != null) {
                    ops.resetMatrix(a);
                }
            }
            added.add(a.getId());
        }
        return added.toArray(new String[0]);
    }

    private static boolean contains(java.util.List<de.brilaro.cewe.resources.layout.Area> l, de.brilaro.cewe.resources.layout.Area a) {
        return l != null && l.contains(a);
    }

    /**
     * Gives the areas of a group that a new layout did not use a place of their own: side by side
     * in a row across the lower third of the page rectangle, each keeping its aspect ratio, and
     * their content placed anew by ops.
     */
    public static void relocateUnusedAreas(de.brilaro.cewe.wdyppm.v1.ProjectDocument doc,
                                           de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation,
                                           java.util.List<Area> unused, com.brilaro.wdg.RectF page,
                                           de.brilaro.cewe.wdyppm.v1.ImgDimProvider dims, MatrixOperations ops,
                                           de.brilaro.cewe.wdyppm.v1.GroupId groupId) {
        if (unused == null || unused.isEmpty()) {
            return;
        }
        float cellW = page.width() / unused.size();
        float cellH = page.height() / 3f;
        float top = page.bottom - cellH;
        for (int i = 0; i < unused.size(); i++) {
            Area a = unused.get(i);
            float aspect = a.getHeight() > 0 ? a.getWidth() / a.getHeight() : 1f;
            float w = Math.min(cellW * 0.9f, cellH * 0.9f * aspect);
            float h = w / aspect;
            float cx = page.left + cellW * (i + 0.5f);
            float cy = top + cellH / 2f;
            a.set(new com.brilaro.wdg.RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f));
            a.setRotation(0);
            if (ops != null) {
                ops.resetMatrix(a);
            }
        }
    }
}
