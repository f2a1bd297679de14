package de.brilaro.cewe.cart.internal;

import de.brilaro.history.HistoryObjectSerializer;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Keeps the undo snapshots of a project document as the XML its project file holds.
 */
public class XMLHistorySerializer implements HistoryObjectSerializer {
    private final Class<?> mType;

    public XMLHistorySerializer(Class<?> type) {
        mType = type;
    }

    @Override
    public void serialize(Object obj, OutputStream out) throws IOException {
        try {
            Document doc = XMLHelper.createDocument("document");
            new XMLMarshaller().marshal(doc.getDocumentElement(), obj);
            XMLHelper.transform(doc, out);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public Object deserialize(InputStream in) throws IOException {
        try {
            return new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), mType);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
