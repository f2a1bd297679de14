package de.brilaro.cewe.postcard.migration.v20141215;

import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A postcard document of the 2014-12-15 model: the image side and the address side.
 */
@Root(name = "postcard")
public class ProjectDocumentPostcardV20141215 extends ProjectDocument {

    protected ProjectDocumentPostcardV20141215() {
    }

    public static ProjectDocumentPostcardV20141215 createCopy(ProjectDocumentPostcardV20141215 doc) {
        return createCopyInternal(doc, new ProjectDocumentPostcardV20141215());
    }
}
