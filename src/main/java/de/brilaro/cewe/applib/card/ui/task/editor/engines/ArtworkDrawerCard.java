package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The artwork around a side of a greeting card in the editor: the page with its drop shadows.
 */
public class ArtworkDrawerCard extends ArtworkDrawer {

    private final ProjectDocumentCard mDocument;

    public ArtworkDrawerCard(IGraphics graphics, CWResources resources, float screenToDevicePix, ProjectDocumentCard document, GroupId groupId) {
        super(graphics, resources, screenToDevicePix);
        mDocument = document;
        setProjectGroup(groupId, 0);
    }

    public ProjectDocumentCard getDocument() {
        return mDocument;
    }
}
