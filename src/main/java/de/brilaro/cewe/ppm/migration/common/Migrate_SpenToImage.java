package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pen drawings of the removed pen library ("Spen" areas with a "spen" child holding the rendered
 * image) become image areas showing that image.
 */
public class Migrate_SpenToImage extends AbsPPMDocumentMigration {
    public Migrate_SpenToImage(CWProject<?> project) {
        super(project);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element area : elements(doc, "area")) {
            if ("Spen".equals(area.getAttribute("type"))) {
                area.setAttribute("type", AreaType.Image.name());
                Element spen = child(area, "spen");
                Element image = doc.createElement("image");
                if (spen != null) {
                    if (spen.hasAttribute("src")) {
                        image.setAttribute("src", spen.getAttribute("src"));
                    }
                    area.removeChild(spen);
                }
                area.appendChild(image);
                changed = true;
            }
        }
        return changed;
    }
}
