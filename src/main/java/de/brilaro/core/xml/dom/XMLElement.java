package de.brilaro.core.xml.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of an {@link XMLDocument}; iterating it gives its child elements.
 */
public class XMLElement implements Iterable<XMLElement> {

    private final Element mElement;

    XMLElement(Element element) {
        mElement = element;
    }

    public String getName() {
        return mElement.getTagName();
    }

    /**
     * @return the value, or null if the attribute is missing
     */
    public String getAttribute(String name) {
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    public void setAttribute(String name, String value) {
        mElement.setAttribute(name, value);
    }

    /**
     * @throws FormatException if the attribute is missing or no integer
     */
    public int getAttributeAsInt(String name) throws FormatException {
        String v = getAttribute(name);
        try {
            return Integer.parseInt(v == null ? null : v.trim());
        } catch (NumberFormatException e) {
            throw new FormatException("attribute " + name + " of " + getName() + " is no integer: " + v, e);
        }
    }

    /**
     * @return the value, or the fallback if the attribute is missing
     * @throws NumberFormatException if the attribute is no integer
     */
    public int getAttributeAsInt(String name, int fallback) {
        String v = getAttribute(name);
        return v == null ? fallback : Integer.parseInt(v.trim());
    }

    /**
     * @throws FormatException if the attribute is missing or no integer
     */
    public long getAttributeAsLong(String name) throws FormatException {
        String v = getAttribute(name);
        try {
            return Long.parseLong(v == null ? null : v.trim());
        } catch (NumberFormatException e) {
            throw new FormatException("attribute " + name + " of " + getName() + " is no integer: " + v, e);
        }
    }

    /**
     * @return the first child element with the name, or null
     */
    public XMLElement getChildElement(String name) {
        for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return new XMLElement((Element) n);
            }
        }
        return null;
    }

    /**
     * @return the child elements with the name
     */
    public List<XMLElement> getChildElements(String name) {
        List<XMLElement> list = new ArrayList<>();
        for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                list.add(new XMLElement((Element) n));
            }
        }
        return list;
    }

    @Override
    public Iterator<XMLElement> iterator() {
        return getChildElements(null).iterator();
    }

    /**
     * @return the text of the element and its descendants
     */
    public String getTextContent() {
        return mElement.getTextContent();
    }

    /**
     * @return the text of the element, see {@link #getTextContent()}
     */
    public String getValue() {
        return mElement.getTextContent();
    }

    /**
     * Replaces the content of the element by the text.
     */
    public void setValue(String value) {
        mElement.setTextContent(value);
    }
}
