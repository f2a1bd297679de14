package de.brilaro.cewe.card;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The document of a folded greeting card: its four sides (Exterior_Front0, Exterior_Back0,
 * Interior_Front0, Interior_Back0) and the design element applied to each card of the document.
 */
@Root(name = "card")
public class ProjectDocumentCard extends ProjectDocument {

    /** The design element ids by card index, comma separated; empty entries have no design. */
    @Attribute
    private String designs;

    public ProjectDocumentCard() {
    }

    public static ProjectDocumentCard createEmpty() {
        return new ProjectDocumentCard();
    }

    public static ProjectDocumentCard createCopy(ProjectDocumentCard doc) {
        ProjectDocumentCard r = createCopyInternal(doc, new ProjectDocumentCard());
        r.designs = doc.designs;
        return r;
    }

    private List<String> designList() {
        List<String> l = new ArrayList<>();
        if (designs != null && !designs.isEmpty()) {
            for (String s : designs.split(",", -1)) {
                l.add(s);
            }
        }
        return l;
    }

    /**
     * Records the design element applied to the card of the given index.
     */
    public void setDesign(int index, int designElementId) {
        List<String> l = designList();
        while (l.size() <= index) {
            l.add("");
        }
        l.set(index, Integer.toString(designElementId));
        designs = String.join(",", l);
    }

    /**
     * The design element of the card of the given index, -1 if it has none.
     */
    public int getDesign(int index) {
        List<String> l = designList();
        return index < l.size() && !l.get(index).isEmpty() ? Integer.parseInt(l.get(index)) : -1;
    }

    @Override
    public void hash(HashCalculator c) {
        super.hash(c);
        c.update(designs);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(designs, ((ProjectDocumentCard) o).designs);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + java.util.Objects.hashCode(designs);
    }
}
