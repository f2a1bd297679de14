package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Markers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A drawing area belongs to the areas it is entangled with; a drawing whose entangled set holds no
 * other area is removed.
 */
public class Migrate_RemoveLonelyEntangledAreasDrawing extends AbsPPMDocumentMigration {
    public Migrate_RemoveLonelyEntangledAreasDrawing(CWProject<?> project) {
        super(project);
    }

    @Override
    protected boolean migrate(Document doc) {
        String ns = Markers.Namespace.AREA_SET_ENTANGLED.name();
        List<Element> areas = elements(doc, "area");
        Map<String, Integer> setSizes = new HashMap<>();
        for (Element area : areas) {
            for (String set : markerValues(area, ns)) {
                setSizes.merge(set, 1, Integer::sum);
            }
        }
        boolean changed = false;
        for (Element area : areas) {
            if (!AreaType.Drawing.name().equals(area.getAttribute("type"))) {
                continue;
            }
            List<String> sets = markerValues(area, ns);
            if (sets.isEmpty()) {
                continue;
            }
            boolean lonely = true;
            for (String set : sets) {
                if (setSizes.get(set) > 1) {
                    lonely = false;
                }
            }
            if (lonely) {
                area.getParentNode().removeChild(area);
                changed = true;
            }
        }
        return changed;
    }
}
