package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Text contents that are no well-formed markup cannot be laid out; they are emptied.
 */
public class Migrate_RemoveInvalidHtml extends AbsPPMDocumentMigration {
    public Migrate_RemoveInvalidHtml(CWProject<?> project) {
        super(project);
    }

    static boolean isValid(String html) {
        if (html == null || html.trim().isEmpty()) {
            return true;
        }
        try {
            XMLHelper.load("<root>" + html.replace("&nbsp;", "&#160;") + "</root>");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (String name : new String[]{"html", "htmlwithaddress"}) {
            for (Element html : elements(doc, name)) {
                String text = XMLHelper.getCDATAContent(html);
                if (!isValid(text)) {
                    while (html.getFirstChild() != null) {
                        html.removeChild(html.getFirstChild());
                    }
                    XMLHelper.setCDATACOntent(html, "");
                    changed = true;
                }
            }
        }
        return changed;
    }
}
