package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a photo screen: one page holding the photo.
 */
@Root(name = "photoscreen")
public class ProjectDocumentPhotoscreen extends ProjectDocument {

    public static ProjectDocumentPhotoscreen createEmpty() {
        return new ProjectDocumentPhotoscreen();
    }

    public static ProjectDocumentPhotoscreen createCopy(ProjectDocumentPhotoscreen doc) {
        return createCopyInternal(doc, createEmpty());
    }
}
