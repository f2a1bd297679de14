package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a wall decoration: one page holding its areas.
 */
@Root(name = "walldeco")
public class ProjectDocumentWallDeco extends ProjectDocument {

    public static ProjectDocumentWallDeco createEmpty() {
        return new ProjectDocumentWallDeco();
    }

    public static ProjectDocumentWallDeco createCopy(ProjectDocumentWallDeco doc) {
        return createCopyInternal(doc, createEmpty());
    }
}
