package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;
import de.brilaro.cewe.wdyppm.v1.Markers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keep-out zones (the masks of the address side) are solid: each keep-out area (the old
 * keepOutZone attribute or the keepOutZone setting) gets the keepOutZone and solid settings.
 */
public class Migrate_SetKeepOutZonesSolid extends AbsPPMDocumentMigration {

    private static final String SETTINGS = Markers.Namespace.AREA_SETTINGS.name();

    public Migrate_SetKeepOutZonesSolid() {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element area : elements(doc, "area")) {
            boolean keepOut = "true".equals(area.getAttribute("keepOutZone"))
                    || markerValues(area, SETTINGS).contains("keepOutZone");
            if (!keepOut) {
                continue;
            }
            if (area.hasAttribute("keepOutZone")) {
                area.removeAttribute("keepOutZone");
                changed = true;
            }
            if (!markerValues(area, SETTINGS).contains("keepOutZone") || !markerValues(area, SETTINGS).contains("solid")) {
                addMarker(area, SETTINGS, "keepOutZone");
                addMarker(area, SETTINGS, "solid");
                changed = true;
            }
        }
        return changed;
    }
}
