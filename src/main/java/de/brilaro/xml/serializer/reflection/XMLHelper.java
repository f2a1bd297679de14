package de.brilaro.xml.serializer.reflection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the serializer: parsing, writing and reading/writing element content.
 */
public final class XMLHelper {

    private XMLHelper() {
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // No DOCTYPE is accepted, so no external entity is read and no entity is expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Android's own parser knows no such feature; it reads no external DTD or entity.
        }
        return factory.newDocumentBuilder();
    }

    /**
     * Parses the stream; the stream is not closed.
     */
    public static Document load(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(in);
    }

    /**
     * Parses an XML text.
     */
    public static Document load(String xml) throws IOException, SAXException, ParserConfigurationException {
        return load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Creates an empty document holding only a root element of the given name.
     */
    public static Document createDocument(String rootName) throws ParserConfigurationException {
        Document doc = newBuilder().newDocument();
        doc.appendChild(doc.createElement(rootName));
        return doc;
    }

    /**
     * Writes the document as UTF-8 XML; the stream is not closed.
     */
    public static void transform(Document doc, OutputStream out) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * @return the child elements (no deeper descendants) with the given name
     */
    public static org.w3c.dom.Element[] getImmediateChilds(org.w3c.dom.Element parent, String name) {
        List<org.w3c.dom.Element> ret = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (name.equals(n.getNodeName()) || name.equals(n.getLocalName()))) {
                ret.add((org.w3c.dom.Element) n);
            }
        }
        return ret.toArray(new org.w3c.dom.Element[0]);
    }

    /**
     * @return the text of the direct text and CDATA children, null if there is none
     */
    public static String getTextContent(org.w3c.dom.Element element) {
        return collect(element, true);
    }

    /**
     * @return the text of the direct CDATA children; without any, the plain text; null if there is
     * none of both
     */
    public static String getCDATAContent(org.w3c.dom.Element element) {
        String cdata = collect(element, false);
        return cdata != null ? cdata : collect(element, true);
    }

    private static String collect(org.w3c.dom.Element element, boolean text) {
        StringBuilder sb = null;
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.CDATA_SECTION_NODE || (text && n.getNodeType() == Node.TEXT_NODE)) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(n.getNodeValue());
            }
        }
        return sb == null ? null : sb.toString();
    }

    public static void setTextContent(org.w3c.dom.Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    public static void setCDATACOntent(org.w3c.dom.Element element, String text) {
        element.appendChild(element.getOwnerDocument().createCDATASection(text));
    }
}
