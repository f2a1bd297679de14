package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Markers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The old comma separated "flags" (restrictions) and "state" attributes of areas become markers of
 * the AREA_RESTRICTION and AREA_STATE namespaces.
 */
public class Migrate_FlagsAndStatesToMarkers extends AbsPPMDocumentMigration {
    public Migrate_FlagsAndStatesToMarkers(CWProject<?> project) {
        super(project);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element area : elements(doc, "area")) {
            if (area.hasAttribute("flags")) {
                for (String flag : area.getAttribute("flags").split(",")) {
                    if (!flag.trim().isEmpty()) {
                        addMarker(area, Markers.Namespace.AREA_RESTRICTION.name(), flag.trim());
                    }
                }
                area.removeAttribute("flags");
                changed = true;
            }
            if (area.hasAttribute("state")) {
                String state = area.getAttribute("state").trim();
                if (!state.isEmpty()) {
                    addMarker(area, Markers.Namespace.AREA_STATE.name(), state);
                }
                area.removeAttribute("state");
                changed = true;
            }
        }
        return changed;
    }
}
