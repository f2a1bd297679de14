package de.brilaro.cewe.resources.internal;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes and reads the XML blobs the resource set keeps in its store (articles, add-ons, price
 * lists, ordering details) with the annotation-driven XML serializer.
 */
public final class ImplUtil {

    private ImplUtil() {
    }

    /**
     * The object as an XML document with the given root element name.
     */
    public static InputStream marshall(Object obj, String rootName) throws IOException {
        try {
            Document doc = XMLHelper.createDocument(rootName);
            new XMLMarshaller().marshal(doc.getDocumentElement(), obj);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLHelper.transform(doc, out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot write " + obj.getClass().getSimpleName() + " as XML", e);
        }
    }

    /**
     * Reads an object of the class from an XML document, whatever its root element is called.
     */
    public static <T> T unmarshall(InputStream in, Class<T> type) throws IOException {
        try {
            Document doc = XMLHelper.load(in);
            return new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), type);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read " + type.getSimpleName() + " from XML", e);
        }
    }
}
