package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Base of the migrations that rewrite the stored page document (project.ppm) as DOM: the document
 * is read, changed by {@link #migrate(Document)} and written back only when something changed.
 * A project without a page document (prints) is left alone.
 */
public abstract class AbsPPMDocumentMigration implements ProjectProcessor<None> {
    static final String PROJECT_NAME = "project.ppm";

    protected final CWProject<?> mProject;

    protected AbsPPMDocumentMigration(CWProject<?> project) {
        mProject = project;
    }

    /**
     * Changes the document in place; true when anything changed.
     */
    protected abstract boolean migrate(Document doc);

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        Path path = Path.create(PROJECT_NAME);
        Result<Boolean, DSErr> exists = DS.exists(tx, path);
        if (exists.hasErr()) {
            return Result.castErr(exists);
        }
        if (!exists.get()) {
            return Result.none();
        }
        Result<Document, DSErr> doc = DS.read(tx, path, in -> {
            try {
                return Result.ok(XMLHelper.load(in));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        if (doc.hasErr()) {
            return Result.castErr(doc);
        }
        if (!migrate(doc.get())) {
            return Result.none();
        }
        return DS.write(tx, path, os -> {
            try {
                XMLHelper.transform(doc.get(), os);
            } catch (Exception e) {
                throw new IOException(e);
            }
            return Result.none();
        });
    }

    /**
     * All elements of the given name below the root, in document order.
     */
    protected static List<Element> elements(Document doc, String name) {
        List<Element> l = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add((Element) nodes.item(i));
        }
        return l;
    }

    protected static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The markers element of an area, created when missing.
     */
    static Element markers(Element area) {
        Element m = child(area, "markers");
        if (m == null) {
            m = area.getOwnerDocument().createElement("markers");
            area.appendChild(m);
        }
        return m;
    }

    protected static void addMarker(Element area, String namespace, String value) {
        Element markers = markers(area);
        for (Node n = markers.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && namespace.equals(((Element) n).getAttribute("ns"))
                    && value.equals(((Element) n).getAttribute("value"))) {
                return;
            }
        }
        Element marker = area.getOwnerDocument().createElement("marker");
        marker.setAttribute("ns", namespace);
        marker.setAttribute("value", value);
        markers.appendChild(marker);
    }

    protected static List<String> markerValues(Element area, String namespace) {
        List<String> l = new ArrayList<>();
        Element markers = child(area, "markers");
        if (markers != null) {
            for (Node n = markers.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && namespace.equals(((Element) n).getAttribute("ns"))) {
                    l.add(((Element) n).getAttribute("value"));
                }
            }
        }
        return l;
    }
}
