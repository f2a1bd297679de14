package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout variants of a design style.
 */
@Root(name = "layoutvariants")
public class LayoutVariants implements Serializable {
    @ElementList(entry = "layoutvariant")
    private List<de.brilaro.cewe.xtci.model.InnerElementString> layoutvariants;

    public List<de.brilaro.cewe.xtci.model.InnerElementString> getLayoutvariants() {
    return layoutvariants == null ? new ArrayList<de.brilaro.cewe.xtci.model.InnerElementString>() : layoutvariants;
    }
    
    public void setLayoutvariants(List<de.brilaro.cewe.xtci.model.InnerElementString> layoutvariants) {
        this.layoutvariants = layoutvariants;
    }

}
