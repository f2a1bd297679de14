package de.brilaro.core.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads and writes XML documents (W3C DOM, namespace aware).
 */
public final class XML {

    private XML() {
    }

    static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    /**
     * Parses the stream (not closed).
     */
    public static XMLDocument load(InputStream in) throws SAXException, ParserConfigurationException, IOException {
        return new XMLDocument(newBuilder().parse(in));
    }

    /**
     * Parses the XML text.
     */
    public static XMLDocument load(String xml) throws SAXException, ParserConfigurationException, IOException {
        return new XMLDocument(newBuilder().parse(new InputSource(new StringReader(xml))));
    }

    /**
     * Writes the document as UTF-8 into the stream (not closed).
     */
    public static void write(XMLDocument doc, OutputStream out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc.getDocument()), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
