package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * Edits the document of a photo screen.
 */
public class PhotoscreenEditor {

    private final ProjectDocumentPhotoscreen mDocument;

    private PhotoscreenEditor(ProjectDocumentPhotoscreen document) {
        mDocument = document;
    }

    /**
     * A new photo screen of the article: one page (Page0) with the planes of its construction
     * manual, turned to the orientation (PORTRAIT/LANDSCAPE swap width and height where the
     * manual is the other way round), and an empty photo filling the bleed.
     */
    public static PhotoscreenEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation orientation)
            throws EntityNotFoundException {
        ConstructionManualPhotoscreen manual = resources.getConstructionManualsProvider().getConstructionManualsPhotoscreen(articleId);
        ProjectDocumentPhotoscreen doc = ProjectDocumentPhotoscreen.createEmpty();
        doc.setArticleId(articleId);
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
            Area photo = doc.addArea(GroupId.Page0, SubGroupId.USER(), AreaType.Image);
            photo.set(bleed);
        }
        return new PhotoscreenEditor(doc);
    }

    /**
     * Edits an existing photo screen document.
     */
    public static PhotoscreenEditor edit(CWResources resources, ProjectDocumentPhotoscreen document) {
        return new PhotoscreenEditor(document);
    }

    public ProjectDocumentPhotoscreen getDocument() {
        return mDocument;
    }
}
