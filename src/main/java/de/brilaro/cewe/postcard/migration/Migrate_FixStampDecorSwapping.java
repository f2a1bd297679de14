package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.UID;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stamp decoration (the stamp artwork around the user's stamp photo) could be swapped with
 * the stamp photo: it loses its content-swappable restriction.
 */
public class Migrate_FixStampDecorSwapping extends AbsPPMDocumentMigration {

    private static final String SWAPPABLE = Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE.name();

    public Migrate_FixStampDecorSwapping(CWResources resources) {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element area : elements(doc, "area")) {
            if (!UID.STAMP_BACKGROUND.equals(area.getAttribute("id"))) {
                continue;
            }
            if (area.hasAttribute("flags")) {
                List<String> kept = new ArrayList<>();
                for (String f : area.getAttribute("flags").split(",")) {
                    if (!f.trim().isEmpty() && !f.trim().equals(SWAPPABLE)) {
                        kept.add(f.trim());
                    }
                }
                String flags = String.join(",", kept);
                changed |= !flags.equals(area.getAttribute("flags"));
                area.setAttribute("flags", flags);
            }
            Element markers = child(area, "markers");
            if (markers != null) {
                for (Node n = markers.getFirstChild(); n != null; ) {
                    Node next = n.getNextSibling();
                    if (n instanceof Element && SWAPPABLE.equals(((Element) n).getAttribute("value"))
                            && Markers.Namespace.AREA_RESTRICTION.name().equals(((Element) n).getAttribute("ns"))) {
                        markers.removeChild(n);
                        changed = true;
                    }
                    n = next;
                }
            }
        }
        return changed;
    }
}
