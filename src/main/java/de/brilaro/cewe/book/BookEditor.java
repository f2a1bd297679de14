package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits the document of a photo book: the cover and the double pages (inner pages).
 */
public class BookEditor {

    private final CWResources mResources;
    private final ProjectDocumentBook mDocument;
    private final CWProject<?> mProject;

    private BookEditor(CWResources resources, ProjectDocumentBook document, CWProject<?> project) {
        mResources = resources;
        mDocument = document;
        mProject = project;
    }

    /**
     * An editor of the given book document (project may be null when the document is edited
     * without its project, e.g. a copy for production).
     */
    public static BookEditor edit(CWResources resources, ProjectDocumentBook document, CWProject<?> project) {
        return new BookEditor(resources, document, project);
    }

    public ProjectDocumentBook getDocument() {
        return mDocument;
    }

    /**
     * The groups in page order; the cover only when includeCover is set.
     */
    public List<Group> getGroups(boolean includeCover) {
        List<Group> r = new ArrayList<>();
        for (Group g : mDocument.getGroups()) {
            if (includeCover || g.getId() != GroupId.Cover) {
                r.add(g);
            }
        }
        Collections.sort(r);
        return r;
    }

    /**
     * Whether no area with content (production backgrounds aside) lies on the left page of the
     * double page.
     */
    public boolean isLeftPageEmpty(GroupId id) {
        return isPageEmpty(id, PlaneType.LeftPageBleed);
    }

    /**
     * Whether no area with content (production backgrounds aside) lies on the right page of the
     * double page.
     */
    public boolean isRightPageEmpty(GroupId id) {
        return isPageEmpty(id, PlaneType.RightPageBleed);
    }

    private boolean isPageEmpty(GroupId id, PlaneType page) {
        Group g = mDocument.getGroup(id);
        Plane plane = g == null ? null : g.getPlane(page);
        if (plane == null) {
            return true;
        }
        RectF bounds = plane.getInset().asRectF();
        for (Area a : g.getSortedAreas()) {
            if (a.getType() != AreaType.ProductionBackground && isAreaInPlane(a, bounds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the area (rotated as it lies on the page) overlaps the plane's rectangle.
     */
    public static boolean isAreaInPlane(Area area, RectF plane) {
        if (plane == null) {
            return false;
        }
        RectPointsF p = new RectPointsF();
        UtilWDYPPM.calculateProjection(area, p);
        return p.intersects(plane);
    }
}
