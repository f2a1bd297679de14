package de.torviria.xsvg.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Access to the CeWe attributes of DOM elements.
 */
public final class DOMUtil {
    private DOMUtil() {
    }

    public static boolean hasAttribute(Element element, CeWeAttribute attribute) {
        return element.hasAttributeNS(CeWeAttribute.NAMESPACE, attribute.getLocalName());
    }

    /**
     * @return the value, "" if the element has no such attribute
     */
    public static String getAttributeString(Element element, CeWeAttribute attribute) {
        return element.getAttributeNS(CeWeAttribute.NAMESPACE, attribute.getLocalName());
    }

    /**
     * @return the element and its descendant elements carrying the attribute, in document order
     */
    public static List<Element> findElements(Element root, CeWeAttribute attribute) {
        List<Element> ret = new ArrayList<>();
        collect(root, attribute, ret);
        return ret;
    }

    private static void collect(Element element, CeWeAttribute attribute, List<Element> ret) {
        if (hasAttribute(element, attribute)) {
            ret.add(element);
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collect((Element) n, attribute, ret);
            }
        }
    }
}
