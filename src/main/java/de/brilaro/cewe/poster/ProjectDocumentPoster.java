package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a poster: one page holding its areas.
 */
@Root(name = "poster")
public class ProjectDocumentPoster extends ProjectDocument {

    public static ProjectDocumentPoster createEmpty() {
        return new ProjectDocumentPoster();
    }

    public static ProjectDocumentPoster createCopy(ProjectDocumentPoster doc) {
        return createCopyInternal(doc, createEmpty());
    }
}
