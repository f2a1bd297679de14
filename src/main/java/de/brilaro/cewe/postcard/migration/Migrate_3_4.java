package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;
import de.brilaro.cewe.resources.CWResources;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Model version 4 of a postcard: the separator logo was added again on each opening; of the SVG
 * areas showing the separator (separator_logo.svg) only the last stays.
 */
public class Migrate_3_4 extends AbsPPMDocumentMigration {

    public Migrate_3_4(CWResources resources) {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        List<Element> separators = new ArrayList<>();
        for (Element area : elements(doc, "area")) {
            Element svg = child(area, "svg");
            if (PostcardEditorV20141215.SEPARATOR_LOGO.equals(area.getAttribute("id"))
                    || (svg != null && svg.getAttribute("src").endsWith("separator_logo.svg"))) {
                separators.add(area);
            }
        }
        for (int i = 0; i < separators.size() - 1; i++) {
            separators.get(i).getParentNode().removeChild(separators.get(i));
        }
        return separators.size() > 1;
    }
}
