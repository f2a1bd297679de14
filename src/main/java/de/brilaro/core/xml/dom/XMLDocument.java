package de.brilaro.core.xml.dom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document.
 */
public class XMLDocument {

    private final Document mDocument;

    XMLDocument(Document document) {
        mDocument = document;
    }

    /**
     * @return a document without root element
     */
    public static XMLDocument createEmpty() {
        try {
            return new XMLDocument(XML.newBuilder().newDocument());
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Document getDocument() {
        return mDocument;
    }

    /**
     * Writes the document as UTF-8 into the stream (not closed).
     */
    public void write(java.io.OutputStream out) throws java.io.IOException {
        XML.write(this, out);
    }

    /**
     * @return the root element, or null if there is none
     */
    public XMLElement getDocumentElement() {
        Element e = mDocument.getDocumentElement();
        return e == null ? null : new XMLElement(e);
    }

    /**
     * Makes a root element with the name, replacing an existing one.
     */
    public XMLElement createDocumentElement(String name) {
        Element e = mDocument.createElement(name);
        Element old = mDocument.getDocumentElement();
        if (old != null) {
            mDocument.replaceChild(e, old);
        } else {
            mDocument.appendChild(e);
        }
        return new XMLElement(e);
    }

    /**
     * @return the elements the XPath expression selects
     * @throws IllegalArgumentException if the expression is invalid
     */
    public List<XMLElement> match(String xpath) {
        NodeList nodes;
        try {
            nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, mDocument, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("invalid xpath " + xpath, e);
        }
        List<XMLElement> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                list.add(new XMLElement((Element) n));
            }
        }
        return list;
    }
}
