package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The editor settings of a manual, of which only the density limits are read.
 */
@Root(name = "editor")
public class EditorJustDensity implements Serializable {
    @Element(name = "density")
    private EditorDensity density;

    /**
    * Density limits as text with unit (e.g. "150dpi").
    */
    @Root(name = "density")
    public static class EditorDensity implements Serializable {
    @Attribute
    private String yellowAbove;
    @Attribute
    private String greenAbove;
    
    public String getYellowAbove() {
    return yellowAbove;
    }
    
    public String getGreenAbove() {
    return greenAbove;
    }
    }
    
    public EditorDensity getDensity() {
        return density;
    }

    public void setDensity(EditorDensity density) {
        this.density = density;
    }

}
