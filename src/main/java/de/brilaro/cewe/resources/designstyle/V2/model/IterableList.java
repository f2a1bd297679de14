package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the rule-set parts that list design elements either inline ({@code apply="list"}, the
 * default) or by naming elements defined elsewhere in the style ({@code apply="name"} with
 * {@code <ref name="..."/>} children), resolved by processReferences.
 */
public abstract class IterableList implements CustomUnmarshalling {

    public enum ApplyEnum {
        BY_LIST("list"),
        BY_NAME("name");

        private final String xml;

        ApplyEnum(String xml) {
            this.xml = xml;
        }

        static ApplyEnum fromXml(String s) {
            for (ApplyEnum a : values()) {
                if (a.xml.equals(s)) {
                    return a;
                }
            }
            return BY_LIST;
        }
    }

    private ApplyEnum mApply = ApplyEnum.BY_LIST;
    protected List<String> mNameReferences = new ArrayList<>();
    private String mIterate, mReset, mOrder;

    /** What a count over this list counts (iterate attribute: page, plane, area), null when absent. */
    public String getIterate() {
        return mIterate;
    }

    /** What restarts the count (reset attribute), null when absent. */
    public String getReset() {
        return mReset;
    }

    /** In turn or "random" (order attribute), null when absent. */
    public String getOrder() {
        return mOrder;
    }

    public ApplyEnum getApply() {
        return mApply;
    }

    @Override
    public void unmarshal(Element pElement) throws UnmarshallingException {
        mApply = ApplyEnum.fromXml(pElement.getAttribute("apply"));
        mIterate = pElement.hasAttribute("iterate") ? pElement.getAttribute("iterate") : null;
        mReset = pElement.hasAttribute("reset") ? pElement.getAttribute("reset") : null;
        mOrder = pElement.hasAttribute("order") ? pElement.getAttribute("order") : null;
        mNameReferences = new ArrayList<>();
        for (Node n = pElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("ref")) {
                mNameReferences.add(((Element) n).getAttribute("name"));
            }
        }
    }

    /**
     * Takes over the apply mode and the name references: the other's when it has references,
     * else the first's.
     */
    protected void joinOf(IterableList first, IterableList other) {
        IterableList src = other.mNameReferences != null && !other.mNameReferences.isEmpty() ? other : first;
        mApply = src.mApply;
        mNameReferences = new ArrayList<>(src.mNameReferences);
    }

    /**
     * The direct children of parent named tag, each unmarshalled as the class.
     */
    protected static <T> List<T> unmarshallList(XMLUnmarshaller unmarshaller, Element parent, String tag, Class<T> type)
            throws Exception {
        List<T> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                r.add(unmarshaller.unmarshal((Element) n, type));
            }
        }
        return r;
    }

    public abstract void processReferences(DesignStyleV2 pStyle) throws InvalidReferenceException;
}
