package de.brilaro.cewe.card;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * Edits the document of a greeting card.
 */
public class CardEditor {

    /**
     * The sides of a card in production order.
     */
    public static final GroupId[] SIDES = {GroupId.Exterior_Front0, GroupId.Exterior_Back0, GroupId.Interior_Front0, GroupId.Interior_Back0};

    private final CWResources mResources;
    private final ProjectDocumentCard mDocument;

    public CardEditor(CWResources resources, ProjectDocumentCard document) {
        mResources = resources;
        mDocument = document;
    }

    public ProjectDocumentCard getDocument() {
        return mDocument;
    }

    /**
     * Makes the document an empty card of the article: the four sides (two for a simplex card,
     * which is printed on the outside only) with the planes of its construction manual, a photo
     * filling the front and a text on the inner right side.
     */
    public void initEmpty(int articleId) throws EditorException {
        ConstructionManualCard manual;
        try {
            manual = mResources.getConstructionManualsProvider().getConstructionManualCard(articleId);
        } catch (EntityNotFoundException e) {
            throw new EditorException(e);
        }
        mDocument.setArticleId(articleId);
        mDocument.setVersionModel(1);
        mDocument.setVersionSpecification(manual.getVersion());
        int sides = manual.isSimplexType() ? 2 : 4;
        for (int i = 0; i < sides; i++) {
            GroupId g = SIDES[i];
            mDocument.addGroup(g);
            for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane p : manual.getPlanes()) {
                PlaneType type = PlaneType.fromString(p.getPlaneId());
                if (type != null) {
                    mDocument.putPlane(g, type, new Plane(type, p.asRectF()));
                }
            }
        }
        RectF bleed = mDocument.getPlaneBounds(GroupId.Exterior_Front0, PlaneType.SinglePageBleed);
        if (bleed != null) {
            mDocument.addArea(GroupId.Exterior_Front0, SubGroupId.USER(), AreaType.Image).set(bleed);
        }
        if (sides == 4) {
            RectF safe = mDocument.getPlaneBounds(GroupId.Interior_Back0, PlaneType.SinglePageSafe);
            if (safe != null) {
                mDocument.addArea(GroupId.Interior_Back0, SubGroupId.USER(), AreaType.Html).set(safe);
            }
        }
    }

    /**
     * A card could not be made or changed.
     */
    public static class EditorException extends Exception {
        public EditorException(String message) {
            super(message);
        }

        public EditorException(Throwable cause) {
            super(cause);
        }
    }
}
