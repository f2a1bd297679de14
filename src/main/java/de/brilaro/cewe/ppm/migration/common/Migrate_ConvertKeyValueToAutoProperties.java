package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Effects were kept as "keyvalue" children (attributes key and value) of an area; they become
 * attributes of one "effects" element of the area.
 */
public class Migrate_ConvertKeyValueToAutoProperties extends AbsPPMDocumentMigration {
    public Migrate_ConvertKeyValueToAutoProperties(CWProject<?> project) {
        super(project);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element kv : elements(doc, "keyvalue")) {
            Element area = (Element) kv.getParentNode();
            Element effects = child(area, "effects");
            if (effects == null) {
                effects = doc.createElement("effects");
                area.appendChild(effects);
            }
            effects.setAttribute(kv.getAttribute("key"), kv.getAttribute("value"));
            area.removeChild(kv);
            changed = true;
        }
        return changed;
    }
}
