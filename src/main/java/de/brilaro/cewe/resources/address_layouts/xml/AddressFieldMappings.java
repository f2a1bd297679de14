package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Which field of a project's address (de.brilaro.cewe.wdyppm.v1.Address) an address-layout field
 * fills, read from a mapping document:
 * {@code <mappings><mapping layoutField="zip" ppmField="zip"/>...</mappings>}. One instance for
 * the app ({@link #get()}), filled once by {@link #parse(InputStream)}.
 */
public class AddressFieldMappings {

    private static final String PPM_ADDRESS = "de.brilaro.cewe.wdyppm.v1.Address";
    private static final AddressFieldMappings INSTANCE = new AddressFieldMappings();

    /**
     * One layout field and the project-address field it is stored in (null when it has none).
     */
    public static class Mapping {
        public final String layoutField;
        public final java.lang.reflect.Field ppmAccessor;

        Mapping(String layoutField, java.lang.reflect.Field ppmAccessor) {
            this.layoutField = layoutField;
            this.ppmAccessor = ppmAccessor;
        }
    }

    private final Map<String, Mapping> mByLayoutField = new HashMap<>();

    public static AddressFieldMappings get() {
        return INSTANCE;
    }

    public synchronized void parse(InputStream in) throws Exception {
        Document doc = XMLHelper.load(in);
        Class<?> address = Class.forName(PPM_ADDRESS);
        Map<String, Mapping> read = new HashMap<>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("mapping")) {
                Element e = (Element) n;
                String layoutField = e.getAttribute("layoutField");
                String ppmField = e.getAttribute("ppmField");
                java.lang.reflect.Field f = null;
                if (!ppmField.isEmpty()) {
                    f = address.getDeclaredField(ppmField);
                    f.setAccessible(true);
                }
                read.put(layoutField, new Mapping(layoutField, f));
            }
        }
        mByLayoutField.clear();
        mByLayoutField.putAll(read);
    }

    public synchronized Mapping getMappingByLayoutField(String layoutField) {
        return mByLayoutField.get(layoutField);
    }
}
