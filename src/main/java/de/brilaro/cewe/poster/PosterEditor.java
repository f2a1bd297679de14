package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * Edits the document of a poster.
 */
public class PosterEditor {

    private final ProjectDocumentPoster mDocument;

    private PosterEditor(ProjectDocumentPoster document) {
        mDocument = document;
    }

    /**
     * A new poster of the article: one page (Page0) with the planes of its construction manual,
     * turned to the orientation, and an empty photo filling the bleed.
     */
    public static PosterEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation orientation)
            throws EntityNotFoundException {
        ProjectDocumentPoster doc = ProjectDocumentPoster.createEmpty();
        initSinglePage(doc, resources.getConstructionManualsProvider().getConstructionManualPoster(articleId), articleId, orientation);
        return new PosterEditor(doc);
    }

    public static PosterEditor edit(CWResources resources, ProjectDocumentPoster document) {
        return new PosterEditor(document);
    }

    /**
     * Fills an empty document with one page (Page0) of the manual's planes in the orientation
     * (PORTRAIT/LANDSCAPE swap width and height where the manual is the other way round) and an
     * empty photo filling the bleed.
     */
    static void initSinglePage(ProjectDocument doc, BaseManual manual, int articleId, UtilWDYPPM.Orientation orientation) {
        doc.setArticleId(articleId);
        doc.setVersionModel(1);
        doc.setVersionSpecification(manual.getVersion());
        doc.addGroup(GroupId.Page0);
        boolean swap = false;
        for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane p : manual.getPlanes()) {
            if (PlaneType.fromString(p.getPlaneId()) == PlaneType.SinglePageCut) {
                RectF r = p.asRectF();
                swap = (orientation == UtilWDYPPM.Orientation.PORTRAIT && r.width() > r.height())
                        || (orientation == UtilWDYPPM.Orientation.LANDSCAPE && r.height() > r.width());
            }
        }
        for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane p : manual.getPlanes()) {
            PlaneType type = PlaneType.fromString(p.getPlaneId());
            if (type == null) {
                continue;
            }
            RectF r = p.asRectF();
            if (swap) {
                r = new RectF(r.top, r.left, r.bottom, r.right);
            }
            doc.putPlane(GroupId.Page0, type, new Plane(type, r));
        }
        RectF bleed = doc.getPlaneBounds(GroupId.Page0, PlaneType.SinglePageBleed);
        if (bleed == null) {
            bleed = doc.getPlaneBounds(GroupId.Page0, PlaneType.SinglePageCut);
        }
        if (bleed != null) {
            doc.addArea(GroupId.Page0, SubGroupId.USER(), AreaType.Image).set(bleed);
        }
    }

    public ProjectDocumentPoster getDocument() {
        return mDocument;
    }
}
