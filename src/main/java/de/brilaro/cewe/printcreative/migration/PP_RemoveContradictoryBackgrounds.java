package de.brilaro.cewe.printcreative.migration;

import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Document;

/**
 * Some pages got several production backgrounds: of each page only the latest (the last in the
 * document) is kept.
 */
public class PP_RemoveContradictoryBackgrounds extends AbsPPMDocumentMigration {

    public PP_RemoveContradictoryBackgrounds() {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element group : elements(doc, "group")) {
            Element latest = null;
            for (Element area : elementsBelow(group, "area")) {
                if ("ProductionBackground".equals(area.getAttribute("type"))) {
                    if (latest != null) {
                        latest.getParentNode().removeChild(latest);
                        changed = true;
                    }
                    latest = area;
                }
            }
        }
        return changed;
    }

    private static List<Element> elementsBelow(Element parent, String name) {
        List<Element> l = new java.util.ArrayList<>();
        org.w3c.dom.NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add((Element) nodes.item(i));
        }
        return l;
    }
}
