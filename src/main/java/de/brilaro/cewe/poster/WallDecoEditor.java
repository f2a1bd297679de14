package de.brilaro.cewe.poster;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * Edits the document of a wall decoration (a poster-like single page on another material).
 */
public class WallDecoEditor {

    private final ProjectDocumentWallDeco mDocument;

    private WallDecoEditor(ProjectDocumentWallDeco document) {
        mDocument = document;
    }

    /**
     * A new wall decoration of the article: one page with the planes of its construction manual
     * in the orientation and an empty photo filling the bleed.
     */
    public static WallDecoEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation orientation)
            throws EntityNotFoundException {
        ProjectDocumentWallDeco doc = ProjectDocumentWallDeco.createEmpty();
        PosterEditor.initSinglePage(doc, resources.getConstructionManualsProvider().getConstructionManualPoster(articleId), articleId, orientation);
        return new WallDecoEditor(doc);
    }

    public static WallDecoEditor edit(CWResources resources, ProjectDocumentWallDeco document) {
        return new WallDecoEditor(document);
    }

    public ProjectDocumentWallDeco getDocument() {
        return mDocument;
    }
}
