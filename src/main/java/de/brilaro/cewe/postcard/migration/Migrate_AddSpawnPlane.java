package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The address side gets a spawn plane (where new areas are placed): the safe area of its left
 * page, the part the sender writes on.
 */
public class Migrate_AddSpawnPlane extends AbsPPMDocumentMigration {

    public Migrate_AddSpawnPlane() {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        for (Element group : elements(doc, "group")) {
            if (!GroupId.AddressSide.name().equals(group.getAttribute("id"))) {
                continue;
            }
            Element leftSafe = null;
            for (Element plane : elements(doc, "plane")) {
                if (plane.getParentNode() == null || !isBelow(plane, group)) {
                    continue;
                }
                if (PlaneType.Spawn.name().equals(plane.getAttribute("type"))) {
                    return false;
                }
                if (PlaneType.LeftPageSafe.name().equals(plane.getAttribute("type"))) {
                    leftSafe = plane;
                }
            }
            if (leftSafe == null) {
                return false;
            }
            Element spawn = (Element) leftSafe.cloneNode(true);
            spawn.setAttribute("type", PlaneType.Spawn.name());
            leftSafe.getParentNode().appendChild(spawn);
            return true;
        }
        return false;
    }

    private static boolean isBelow(Element e, Element ancestor) {
        for (org.w3c.dom.Node n = e.getParentNode(); n != null; n = n.getParentNode()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
