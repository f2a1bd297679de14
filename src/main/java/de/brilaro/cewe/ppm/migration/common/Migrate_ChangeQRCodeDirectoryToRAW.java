package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * QR code images moved from the resources' "qrcode" folder into the RAW resources: ids
 * vfs://cw/qrcode/... become vfs://cewe-raw/qrcode/....
 */
public class Migrate_ChangeQRCodeDirectoryToRAW extends AbsPPMDocumentMigration {
    static final String OLD_PREFIX = "vfs://cw/qrcode/";
    static final String NEW_PREFIX = "vfs://cewe-raw/qrcode/";

    public Migrate_ChangeQRCodeDirectoryToRAW(CWProject<?> project) {
        super(project);
    }

    @Override
    protected boolean migrate(Document doc) {
        boolean changed = false;
        for (Element e : elements(doc, "*")) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (a.getValue().startsWith(OLD_PREFIX)) {
                    a.setValue(NEW_PREFIX + a.getValue().substring(OLD_PREFIX.length()));
                    changed = true;
                }
            }
        }
        return changed;
    }
}
